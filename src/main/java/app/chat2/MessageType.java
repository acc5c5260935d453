/*
 * Lists message kinds with the string each uses on the wire, and converts between the two.
 */
package app.chat2;

import app.compat.CompatHelper;

public enum MessageType {
    TEXT("text"), IMAGE("image"), VOICE("voice"), VIDEO("video"), FILE("file"),
    CONTACT("contact"), SYSTEM("system"), UNSUPPORTED("unsupported");

    public final String wireName;

    MessageType(String wireName) {
        this.wireName = wireName;
    }

    /**
     * Runs a linear, case-sensitive match on the wire name; an unknown or null name throws a
     * protocol error rather than mapping to UNSUPPORTED.
     */
    public static MessageType fromWireName(String name) throws ProtocolException {
        for (MessageType type : values()) {
            if (type.wireName.equals(name)) {
                return type;
            }
        }
        throw CompatHelper.protocolError("Message type is invalid");
    }

    public final String getWireName() {
        return wireName;
    }

    /**
     * SYSTEM, VOICE and UNSUPPORTED are the kinds excluded here.
     */
    public final boolean isDisplayable() {
        return this == TEXT || this == IMAGE || this == VIDEO || this == FILE || this == CONTACT;
    }
}
