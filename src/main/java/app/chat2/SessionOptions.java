/*
 * Immutable session settings: encryption and persistence flags, a timeout in seconds and a
 * profile. The constructor stores the values without any checks.
 */
package app.chat2;

public final class SessionOptions {
    public final boolean encrypted;
    public final boolean persistent;
    public final int timeoutSeconds;
    public final ConversationProfile policy;

    public SessionOptions(
            boolean encrypted, boolean persistent,
            int timeoutSeconds, ConversationProfile policy) {
        this.encrypted = encrypted;
        this.persistent = persistent;
        this.timeoutSeconds = timeoutSeconds;
        this.policy = policy;
    }
}
