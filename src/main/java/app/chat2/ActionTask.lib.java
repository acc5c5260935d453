// Library-only parts of app.chat2.ActionTask (media3-exoplayer, DefaultAudioSink.releaseAudioTrackAsync lambda: run() default case),
// moved out of the build: the real media3-exoplayer jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 3-5: imports used only by the default case
import android.media.AudioTrack;
import android.os.Handler;


// first-commit lines 7-10: imports used only by the default case
import audio.ExecutorHolder;
import audio.SessionToken;
import common.DelayedAction;
import playback.ReleaseTarget;

// first-commit lines 12-12: import used only by the default case
import sync.Resource;

// first-commit lines 234-262: run(), default case
            default:
                {
                    // Releases an audio track, then notifies the target and signals the resource.
                    AudioTrack audioTrack = (AudioTrack) payload;
                    ReleaseTarget target = (ReleaseTarget) baseUrl;
                    Handler handler = (Handler) groupId;
                    SessionToken token = (SessionToken) file;
                    Resource resource = (Resource) task;
                    try {
                        audioTrack.flush();
                        audioTrack.release();
                    } finally {
                        // Posts only while the handler's thread is alive.
                        if (target != null && handler.getLooper().getThread().isAlive()) {
                            handler.post(new DelayedAction(
                                    target, 15, token));
                        }
                        resource.signal();
                        synchronized (ExecutorHolder.releaseLock) {
                            // The last pending release shuts the executor down and clears it.
                            if (--ExecutorHolder.pendingReleaseCount == 0) {
                                ExecutorHolder.releaseExecutor.shutdown();
                                ExecutorHolder.releaseExecutor = null;
                            }
                        }
                    }
                }
                break;

