/*
 * Click listener that runs its FragmentActionRunnable once per click; the clicked view is not
 * used, and both mode 0 and every other mode value end in the same single action.run() call.
 */
package app.auth;

import android.view.View;

import app.ui.FragmentActionRunnable;

public final class AvatarRunnableClickListener implements View.OnClickListener {

    public final int mode;

    public final FragmentActionRunnable action;

    public AvatarRunnableClickListener(FragmentActionRunnable runnable, int mode) {
        this.mode = mode;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        FragmentActionRunnable action = this.action;
        if (mode == 0)
        {
            action.run();
            return;
        }
        action.run();
    }
}
