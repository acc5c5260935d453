package app.chat2;

/**
 * The event ChatClient.dispatchEvent sends to a conversation whose timeline missed changes: the
 * open chat of that conversation loads its messages again.
 */
public final class ReloadSignal {
    public static final ReloadSignal INSTANCE = new ReloadSignal();

    private ReloadSignal() {
    }
}
