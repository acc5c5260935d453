package app.base;

import android.view.View;

import app.auth.ActionCallback;
import app.auth.LoginSessionManager;

import com.melnobex.host.MainActivity;
import com.melnobex.host.R;

/**
 * Click listener of MainActivity's placeholder; kind 1 is the retry button of the error panel shown
 * when restoring the signed-in session failed.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ActivityClickListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind 1: puts the placeholder back into its loading state and runs the restore again; its
     * result comes back to ActionCallback kind 1, which shows the content or the error once more.
     */
    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.placeholderAction.setVisibility(View.GONE);
        activity.placeholderTitle.setText(R.string.common_loading);
        activity.loadingView.setVisibility(View.VISIBLE);
        LoginSessionManager.getInstance(activity).restoreMessagesWhenReady(new ActionCallback(1, activity));
    }
}
