/*
 * Runs one alias change against a CallPushManager on the main thread, chosen by kind. Kind 0
 * re-triggers dispatch only if the manager is active and already holds the same trimmed alias. Any
 * other kind stores the trimmed value as the new alias and marks the manager active when that
 * alias is non-empty. Both paths reset the attempt count, cancel the pending retry and call
 * dispatchPending.
 */
package app.auth;

public final class CallAliasTask implements Runnable {
    public final int kind;
    public final CallPushManager manager;
    public final String value;

    public CallAliasTask(CallPushManager manager, String value, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CallPushManager manager = this.manager;
                // An inactive manager or a different alias makes kind 0 a no-op, so a stale alias
                // cannot start a dispatch.
                if (manager.active && manager.accountAlias.equals(CallPushManager.trimOrEmpty(this.value))) {
                    manager.attempts = 0;
                    manager.mainHandler.removeCallbacks(manager.retryTask);
                    manager.dispatchPending();
                    return;
                }
                return;
            default:
                String alias = CallPushManager.trimOrEmpty(this.value);
                CallPushManager target = this.manager;
                target.accountAlias = alias;
                // A null or blank value leaves the manager inactive, so the dispatchPending call
                // below returns at once.
                target.active = !alias.isEmpty();
                target.attempts = 0;
                target.mainHandler.removeCallbacks(target.retryTask);
                target.dispatchPending();
                return;
        }
    }
}
