package app.chat2;

import app.auth.ResponseFrame;
import com.melnobex.host.MainActivity;

/**
 * Runnable with two modes: mode 0 builds a not-initialized error, mode 1 does nothing.
 */
public final class CurrentUserUpdater implements Runnable {
    public final int mode;

    /**
     * Selects mode 1, whose run returns immediately.
     */
    public CurrentUserUpdater() {
        mode = 1;
    }

    /**
     * The frame argument is not used; this constructor only selects mode 0.
     */
    CurrentUserUpdater(ResponseFrame frame) {
        mode = 0;
    }

    private void reset() {
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Nimbus Messenger must be initialized before updating the current user");
                int state = MainActivity.state;
                return;
            }
            default:
                return;
        }
    }
}
