package app.chat2;

/**
 * Posts an error to a waiting callback: kind 0 a forward batch's completion callback (its session
 * closed), kind 1 a search callback waiting for its first reply (its session closed).
 */
public final class ListenerTask implements Runnable {
    public final int kind;
    public final ProtocolException error;
    public final Object listener;

    public ListenerTask(int kind, ProtocolException error, Object listener) {
        this.kind = kind;
        this.error = error;
        this.listener = listener;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((ForwardCallback) listener).onFailure(error);
                return;
            default:
                ((ResultCallback3) listener).onFailure(error);
        }
    }
}
