/*
 * Immutable holder pairing a RealtimeUpdate reference with a sequence number, both fixed at
 * construction.
 */
package app.chat2;

public final class MessageRef {
    public final RealtimeUpdate messageRef;
    public final long sequence;

    public MessageRef(RealtimeUpdate messageRef, long sequence) {
        this.messageRef = messageRef;
        this.sequence = sequence;
    }
}
