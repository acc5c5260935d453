/*
 * Immutable record of a retry: attempt number, key, timestamp and a ConversationDescription
 * payload.
 */
package app.chat2;

public final class RetryEntry {

    public final int attempt;
    public final String key;
    public final long timestampMs;
    public final ConversationDescription payload;

    public RetryEntry(int attempt, String id, long timestampMs, ConversationDescription metadata) {
        this.attempt = attempt;
        this.key = id;
        this.timestampMs = timestampMs;
        this.payload = metadata;
    }
}
