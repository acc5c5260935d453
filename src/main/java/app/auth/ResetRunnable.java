/*
 * Runs one of two actions on a CallPushManager on a handler: kind 0 dispatches pending calls, and
 * any other kind resets the manager's state.
 */
package app.auth;

public final class ResetRunnable implements Runnable {
    public final int kind;
    public final CallPushManager owner;

    @Override
    public final void run() {
        int i = this.kind;
        switch (i) {
            case 0:
                this.owner.dispatchPending();
                return;
            // The reset clears the flags, the attempt count and the alias, and cancels any posted
            // retry. It removes the stored pending_calls entry through apply, which writes
            // asynchronously.
            default:
                CallPushManager manager = this.owner;
                manager.active = false;
                manager.dispatching = false;
                manager.attempts = 0;
                manager.accountAlias = "";
                manager.mainHandler.removeCallbacks(manager.retryTask);
                manager.prefs.edit().remove("pending_calls").apply();
                return;
        }
    }

    public ResetRunnable(CallPushManager manager, int kind) {
        this.kind = kind;
        this.owner = manager;
    }
}
