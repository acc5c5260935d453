package app.chat2;

import app.auth.ResponseFrame;

/**
 * Runnable with two modes: mode 0 reports a not-initialized error to its callback, mode 1 does
 * nothing.
 */
public final class CurrentUserUpdater implements Runnable {
    public final int mode;
    /**
     * Mode 0: the caller of ChatClient.updateCurrentUser, told that the IM client is not up yet.
     */
    public final ErrorCallback callback;

    /**
     * Selects mode 1, whose run returns immediately.
     */
    public CurrentUserUpdater() {
        mode = 1;
        callback = null;
    }

    /**
     * Selects mode 0, which reports NOT_INITIALIZED to the frame.
     */
    public CurrentUserUpdater(ResponseFrame frame) {
        mode = 0;
        callback = frame;
    }

    private void reset() {
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                callback.onError(new ProtocolException(ErrorCode.NOT_INITIALIZED,
                        "Nimbus Messenger must be initialized before updating the current user"));
                return;
            }
            default:
                return;
        }
    }
}
