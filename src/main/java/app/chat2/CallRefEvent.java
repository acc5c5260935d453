/*
 * Immutable holder pairing a CacheStore reference with a sequence number, both fixed at
 * construction.
 */
package app.chat2;

public final class CallRefEvent {
    public final CacheStore callRef;
    public final long sequence;

    public CallRefEvent(CacheStore callRef, long sequence) {
        this.callRef = callRef;
        this.sequence = sequence;
    }
}
