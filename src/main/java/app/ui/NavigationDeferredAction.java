package app.ui;

import androidx.fragment.app.Fragment;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PopoNavigationActivity;

/**
 * Deferred work of PopoNavigationActivity. Kind 0 runs when a new root page is committed and
 * schedules kind 1; kind 1 runs after resume (half the window animation later): once the window has
 * entered, a root chat is told its entry may show, also when no enter animation ran.
 */
public final class NavigationDeferredAction implements Runnable {
    public final PopoNavigationActivity activity;
    public final int kind;

    public NavigationDeferredAction(PopoNavigationActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            activity.scheduleDeferred();
            return;
        }
        activity.deferredRunnable = null;
        if (activity.isFinishing() || activity.isDestroyed() || !activity.entered) {
            return;
        }
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.popo_navigation_root);
        if (root instanceof ConversationFragment) {
            ((ConversationFragment) root).onEnterAnimationFinished();
        }
    }
}
