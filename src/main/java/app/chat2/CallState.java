/*
 * Lifecycle states of a call; DirectCall.fromJson requires ENDED exactly when an end time and
 * reason are present.
 */
package app.chat2;

public enum CallState {
    RINGING,
    ANSWERING,
    CONNECTING,
    ACTIVE,
    ENDED
}
