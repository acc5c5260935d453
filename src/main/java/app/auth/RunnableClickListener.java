/*
 * Adapts a Runnable to a View.OnClickListener. mode is stored and switched on in onClick, and
 * every case, including default, runs the stored action once per click.
 */
package app.auth;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                return;
            case 1:
                action.run();
                return;
            case 2:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
