/*
 * Per-participant call status; DirectCall.markEnded sets the self status to ENDED.
 */
package app.chat2;

public enum ParticipantStatus {
    INVITED,
    ACCEPTED,
    CONNECTING,
    ACTIVE,
    DECLINED,
    ENDED
}
