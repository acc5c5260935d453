package app.media.codec;

import android.util.Log;

import com.umeng.message.IUmengCallback;

/**
 * Outcome of switching push delivery on (kind 28, PushManager.applyConfig) or off (kind 29, when the
 * user withdraws consent). Nothing waits on it, so it is only logged.
 */
public final class EnableCallback implements IUmengCallback {
    public static final String TAG = "PushEnable";

    public final int kind;

    public EnableCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSuccess() {
        Log.i(TAG, kind == 28 ? "push enabled" : "push disabled");
    }

    @Override
    public void onFailure(String code, String description) {
        Log.w(TAG, (kind == 28 ? "enabling" : "disabling") + " push failed: " + code + " " + description);
    }
}
