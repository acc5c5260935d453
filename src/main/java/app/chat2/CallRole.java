/*
 * Participant role in a call; DirectCall.parseEnum reads it from lower- or upper-case JSON text.
 */
package app.chat2;

public enum CallRole {
    CALLER,
    CALLEE,
    MEMBER
}
