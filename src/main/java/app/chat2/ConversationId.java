package app.chat2;

/**
 * A checked conversation id ("friend_..." or "group_..." from the server, or a caller's own id
 * such as the one ShareSession validates text with): 1 to 512 characters, no surrounding
 * whitespace, no control characters; the same rule as ChatClient.checkConversation.
 */
public final class ConversationId {
    /** The id as checked; outgoing commands carry this value. */
    public final String value;

    public ConversationId(String value) {
        this.value = value;
    }

    /**
     * Checks a conversation id and returns it wrapped. Throws IllegalArgumentException for a null,
     * empty or over-long id, surrounding whitespace or a control character, so the command
     * validators can turn it into INVALID_ARGUMENT.
     */
    public static ConversationId parse(String id) {
        if (id == null || id.isEmpty() || id.length() > 512 || !id.equals(id.trim())) {
            throw new IllegalArgumentException("conversation id is empty, too long or padded");
        }
        for (int index = 0; index < id.length(); index++) {
            if (Character.isISOControl(id.charAt(index))) {
                throw new IllegalArgumentException("conversation id contains a control character");
            }
        }
        return new ConversationId(id);
    }
}
