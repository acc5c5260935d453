/*
 * Forwards an int value to one target chosen by kind: kind 0 sets a PushManager's badge, and kind
 * 1 passes it to HostApiClient.handlePermissionResult with a null first argument. Other kinds do
 * nothing.
 */
package app.auth;

public final class FocusChangeTask implements Runnable {
    public final int change;
    public final int kind;
    public final Object target;

    public FocusChangeTask(Object target, int change, int kind) {
        this.kind = kind;
        this.target = target;
        this.change = change;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PushManager) this.target).setBadge(this.change);
                return;
            case 1:
                ((HostApiClient) this.target).handlePermissionResult(null, this.change);
                return;
        }
    }
}
