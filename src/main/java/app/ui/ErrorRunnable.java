/*
 * Delivers a stored ProtocolException to the ShareFragment held by a DelegatingListener. Both kind
 * branches do the same thing: they pass the error to showError with a null second argument, and
 * only when the fragment reports itself active. An error that arrives after the fragment stops
 * being active is dropped.
 */
package app.ui;

import app.chat2.ProtocolException;

public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final DelegatingListener owner;
    public final ProtocolException error;

    public ErrorRunnable(DelegatingListener delegatingListener, ProtocolException protocolException, int i) {
        this.kind = i;
        this.owner = delegatingListener;
        this.error = protocolException;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DelegatingListener delegatingListener = this.owner;
                ProtocolException protocolException = this.error;
                ShareFragment shareFragment = delegatingListener.delegate;
                // The isActive check keeps showError from running on a fragment that is no longer
                // active; in that case the error is discarded.
                if (shareFragment.isActive()) {
                    shareFragment.showError(protocolException, null);
                    return;
                }
                return;
            default:
                DelegatingListener delegatingListener2 = this.owner;
                ProtocolException protocolException2 = this.error;
                ShareFragment shareFragment2 = delegatingListener2.delegate;
                if (shareFragment2.isActive()) {
                    shareFragment2.showError(protocolException2, null);
                    return;
                }
                return;
        }
    }
}
