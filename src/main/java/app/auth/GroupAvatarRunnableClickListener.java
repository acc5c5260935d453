/*
 * Click listener that passes each click to its FragmentActionRunnable. The switch on mode has a
 * case for 0 and a default, and both run the action exactly once, so the value of mode does not
 * change what happens.
 */
package app.auth;

import android.view.View;

import app.ui.FragmentActionRunnable;

public final class GroupAvatarRunnableClickListener implements View.OnClickListener {

    public final int mode;

    public final FragmentActionRunnable action;

    public GroupAvatarRunnableClickListener(FragmentActionRunnable runnable, int mode) {
        this.mode = mode;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        FragmentActionRunnable action = this.action;
        switch (mode) {
            case 0:
                action.run();
                return;
            default:
                action.run();
        }
    }
}
