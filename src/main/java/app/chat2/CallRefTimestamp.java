/*
 * Immutable holder pairing a CacheStore reference with a timestamp, both fixed at construction.
 */
package app.chat2;

public final class CallRefTimestamp {
    public final CacheStore callRef;
    public final long timestamp;

    public CallRefTimestamp(CacheStore callRef, long timestamp) {
        this.callRef = callRef;
        this.timestamp = timestamp;
    }
}
