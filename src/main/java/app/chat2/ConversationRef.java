/*
 * Immutable triple of a RealtimeEvent reference, an int count and a long revision, all set once in
 * the constructor.
 */
package app.chat2;

public final class ConversationRef {
    public final RealtimeEvent ref;
    public final int count;
    public final long revision;

    public ConversationRef(RealtimeEvent ref, int count, long revision) {
        this.ref = ref;
        this.count = count;
        this.revision = revision;
    }
}
