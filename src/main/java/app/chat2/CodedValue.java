/*
 * Pairs an integer code with a SocialNotice; both fields are set once at construction.
 */
package app.chat2;

public final class CodedValue {
    public final SocialNotice value;
    public final int code;

    public CodedValue(int code, SocialNotice value) {
        this.value = value;
        this.code = code;
    }
}
