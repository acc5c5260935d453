package app.dispatch;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import app.chat2.ArgChecks;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;

/**
 * Records one voice message at a time with the microphone: AAC in an MPEG-4 (.m4a) file under
 * the user's cache folder (cache/melnobex/voice/<storage scope>/), stopped by the server's voice
 * duration limit at the latest. mediaRecorder is non-null exactly while recording.
 */
public final class VoiceRecorder {
    /** Shortest recording worth sending; shorter presses are discarded. */
    public static final long MIN_DURATION_MS = 1000L;
    public MediaRecorder mediaRecorder;
    public File outputFile;
    /** SystemClock.elapsedRealtime() when recording began. */
    public long startedAt;
    /** Limit the recorder was started with (0 or less: none). */
    private long maxDuration;

    /**
     * Starts recording. maxDurationMs is the server's voice limit (0 or less: none). Throws
     * IOException when the file or the microphone can't be opened, ProtocolException when the
     * storage scope is unusable; nothing is left recording then.
     */
    public final void start(Context context, String storageScope, long maxDurationMs) throws IOException, ProtocolException {
        if (mediaRecorder != null) {
            throw new IllegalStateException("Voice recording already started");
        }
        if (storageScope == null || storageScope.isEmpty() || storageScope.contains("/") || storageScope.contains("..")) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Voice storage scope is invalid");
        }
        File directory = new File(context.getCacheDir(), ArgChecks.concat("melnobex/voice/", storageScope));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create voice directory");
        }
        File file = new File(directory, "voice-" + System.currentTimeMillis() + ".m4a");
        MediaRecorder recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(context) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            if (maxDurationMs > 0) {
                recorder.setMaxDuration((int) Math.min(Integer.MAX_VALUE, maxDurationMs));
            }
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            file.delete();
            throw e instanceof IOException ? (IOException) e : new IOException("Unable to start voice recording", e);
        }
        mediaRecorder = recorder;
        outputFile = file;
        startedAt = SystemClock.elapsedRealtime();
        maxDuration = maxDurationMs;
    }

    /**
     * Ends the recording and returns it, or null (file deleted) when it is shorter than
     * MIN_DURATION_MS, empty, or the recorder failed.
     */
    public final VoiceRecording stop() {
        MediaRecorder recorder = mediaRecorder;
        File file = outputFile;
        mediaRecorder = null;
        outputFile = null;
        if (recorder == null) {
            return null;
        }
        long durationMs = SystemClock.elapsedRealtime() - startedAt;
        if (maxDuration > 0 && durationMs > maxDuration) {
            durationMs = maxDuration;
        }
        boolean stopped;
        try {
            recorder.stop();
            stopped = true;
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured.
            stopped = false;
        } finally {
            recorder.release();
        }
        if (!stopped || durationMs < MIN_DURATION_MS || !file.isFile() || file.length() == 0) {
            file.delete();
            return null;
        }
        return new VoiceRecording(Uri.fromFile(file), durationMs, file.length());
    }

    /** Drops the recording in progress, if any, and its file. */
    public final void cancel() {
        MediaRecorder recorder = mediaRecorder;
        File file = outputFile;
        mediaRecorder = null;
        outputFile = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            } finally {
                recorder.release();
            }
        }
        if (file != null) {
            file.delete();
        }
    }
}
