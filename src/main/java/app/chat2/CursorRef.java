/*
 * Immutable triple tying a ChatClient and a SessionTask to a long version.
 */
package app.chat2;

public final class CursorRef {

    public final ChatClient store;
    public final SessionTask cursor;
    public final long version;

    public CursorRef(ChatClient store, SessionTask keySelector, long version) {
        this.store = store;
        this.cursor = keySelector;
        this.version = version;
    }
}
