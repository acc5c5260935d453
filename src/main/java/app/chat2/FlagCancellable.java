/*
 * Cancels by raising an atomic flag that other code checks; calling it again changes nothing.
 */
package app.chat2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagCancellable implements Cancellable {
    public final AtomicBoolean cancelled = new AtomicBoolean();

    @Override
    public final void cancel() {
        cancelled.set(true);
    }
}
