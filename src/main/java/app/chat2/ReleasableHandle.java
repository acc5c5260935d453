/*
 * Returns its token to the ChatClient pool once when closed; deactivate disarms it so close does
 * nothing.
 */
package app.chat2;

public final class ReleasableHandle implements AutoCloseable {

    public final ChatClient pool;
    public final long token;
    public boolean active = true;

    public ReleasableHandle(ChatClient pool, long token) {
        this.pool = pool;
        this.token = token;
    }

    public final synchronized void deactivate() {
        this.active = false;
    }

    @Override
    public final void close() {
        synchronized (this) {
            if (!active) return;
            active = false;
        }
        // Runs outside the lock, after the flag flip has let only one caller through.
        pool.release(token);
    }
}
