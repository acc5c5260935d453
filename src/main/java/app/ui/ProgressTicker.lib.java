// Library-only parts of app.ui.ProgressTicker (media3-transformer Transformer.getProgress / TransformerInternal.getProgress internals inlined in run(), now transformer.getProgress(holder)),
// moved out of the build: the real media3-transformer jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 3-3: import used only by the inlined thread check
import android.os.Looper;

// first-commit lines 7-9: imports of Transformer, ProgressHolder and TransformerInternal under their inlined names
import app.camera.selector.MediaTransformer;
import app.camera.selector.ProgressHolder;
import app.camera.selector.TransformerSession;

// first-commit lines 18-18: the Transformer field under its inlined type name
    public final MediaTransformer transformer;

// first-commit lines 26-26: the constructor taking the Transformer under its inlined type name
    public ProgressTicker(MediaTransformer request, HostApiClient session) {

// first-commit lines 35-39: getProgress(): verifyApplicationThread and the state read
        // The transformer's state may only be read on its own looper's thread.
        if (Looper.myLooper() != transformer.looper) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        int state = transformer.state;

// first-commit lines 41-65: getProgress(): progress state from the Transformer state and TransformerInternal
        int progressState = 3;
        // States 1 to 4 keep the estimate, state 0 asks the active session, and any other state is
        // also estimated.
        if (state != 1 && state != 2 && state != 3 && state != 4) {
            progressState = 0;
            if (state != 0) {
                progressState = 1;
            } else {
                TransformerSession session = transformer.activeSession;
                if (session != null) {
                    if (session.released) {
                        progressState = 0;
                    } else {
                        // State and value are read under one lock so a measured value always
                        // matches state 2.
                        synchronized (session.progressLock) {
                            progressState = session.progressState;
                            if (progressState == 2) {
                                holder.value = session.progress;
                            }
                        }
                    }
                }
            }
        }

// first-commit lines 68-68: ProgressHolder.progress under its inlined field name
            progress = clock.value;
