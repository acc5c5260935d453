package app.media.codec;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.melnobex.host.MainActivity;
import com.melnobex.host.ShareActivity;
import com.melnobex.host.TextEditActivity;

import java.io.File;
import java.util.List;

import app.auth.PushCallbacks;
import app.chat2.ConversationStore;
import app.chat2.ConversationSyncClient;
import app.chat2.ErrorCallback;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;

/**
 * A small piece of work run later (posted to the main thread or a view, or run by a button), chosen
 * by kind; target is cast to what the kind expects. Kind 18 dismisses a dialog; 19 asks the main
 * screen for its start-up data; 20 ends the share screen's wait for the IM connection; 21 shows the
 * keyboard on the text editor; 23 answers an announcement-read request that needs no request;
 * 24 empties the timeline cache when a new session epoch begins; 25, 26 and 29 fail a request made
 * before the IM SDK was initialized; 27 runs each Runnable of a list; 28 logs a failed push
 * registration.
 */
public final class DeferredAction implements Runnable {
    public static final String TAG = "PushRegister";

    public final int kind;
    public final Object target;
    /** Kind 28: the push SDK's error code and description. */
    public final String code;
    public final String description;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.code = null;
        this.description = null;
    }

    /** Kind 28: the push SDK could not register the device. */
    public DeferredAction(PushCallbacks callbacks, String code, String description) {
        this.kind = 28;
        this.target = callbacks;
        this.code = code;
        this.description = description;
    }

    @Override
    public void run() {
        switch (kind) {
            case 18:
                ((Dialog) target).dismiss();
                return;
            case 19:
                ((MainActivity) target).requestStartupData();
                return;
            case 20: {
                ShareActivity activity = (ShareActivity) target;
                // Only while the screen still waits: a result that came first has cleared the flag.
                if (activity.polling && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.polling = false;
                    activity.showFailure(new ProtocolException(ErrorCode.NETWORK_ERROR,
                            "The messaging connection was not ready in time"));
                }
                return;
            }
            case 21: {
                TextEditActivity activity = (TextEditActivity) target;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(activity.input, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            case 23:
                // The announcement is already read: success, with nothing sent.
                ((ErrorCallback) target).onError(null);
                return;
            case 24: {
                // A new session epoch began (ConversationStore.setGeneration): on the cache's own
                // thread, the timelines cached in the previous one are dropped, every user's.
                File[] users = ((ConversationSyncClient) ((ConversationStore) target).client).root.listFiles();
                if (users != null) {
                    for (File user : users) {
                        File[] timelines = user.listFiles();
                        if (timelines != null) {
                            for (File timeline : timelines) {
                                timeline.delete();
                            }
                        }
                        user.delete();
                    }
                }
                return;
            }
            case 25:
                ((ResultCallback3) target).onFailure(new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Popo IM must be initialized before opening a chat"));
                return;
            case 26:
                ((ErrorCallback) target).onError(new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Popo IM must be initialized before restoring the session"));
                return;
            case 27:
                for (Runnable runnable : (List<Runnable>) target) {
                    runnable.run();
                }
                return;
            case 28:
                Log.w(TAG, "push registration failed: " + code + " " + description);
                return;
            case 29:
                ((ErrorCallback) target).onError(new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Popo IM must be initialized before connecting"));
                return;
            default:
                throw new IllegalStateException("No deferred action of kind " + kind);
        }
    }
}
