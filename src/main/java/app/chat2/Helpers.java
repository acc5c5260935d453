package app.chat2;

import java.util.Collection;
import java.util.List;

/**
 * Wire names of the protocol's small enumerations, kept as int codes (1, 2, ...; 0 means none),
 * and string building helpers.
 */
public final class Helpers {
    private Helpers() {
    }

    /** Same as ListUtils.unmodifiableCopy; the list models call it through this class. */
    public static List unmodifiableCopy(Collection items) {
        return ListUtils.unmodifiableCopy(items);
    }

    /** Wire name of a message status: 1 normal, 2 recalled, 3 deleted. */
    public static String typeName(int status) {
        switch (status) {
            case 1:
                return "normal";
            case 2:
                return "recalled";
            case 3:
                return "deleted";
            default:
                throw new IllegalArgumentException("Unknown message status " + status);
        }
    }

    /** Wire name of a conversation type: 1 friend (direct chat), 2 group. */
    public static String conversationTypeName(int type) {
        switch (type) {
            case 1:
                return "friend";
            case 2:
                return "group";
            default:
                throw new IllegalArgumentException("Unknown conversation type " + type);
        }
    }

    /** Wire name of a conversation's list state: 1 chatting (listed), 2 hidden. */
    public static String conversationStateName(int state) {
        switch (state) {
            case 1:
                return "chatting";
            case 2:
                return "hidden";
            default:
                throw new IllegalArgumentException("Unknown conversation state " + state);
        }
    }

    /** Starts a builder with the three parts in order, for paths that append more afterwards. */
    public static StringBuilder builderOf(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /** Joins two strings, as the file-name builders do (stem + extension). */
    public static String concat2(String first, String second) {
        return first + second;
    }

    /**
     * Conversation type from the enum-style name stored with recent forward targets: "FRIEND" 1,
     * "GROUP" 2. Any other name throws IllegalArgumentException, so a bad entry is skipped.
     */
    public static int parseType(String name) {
        switch (name) {
            case "FRIEND":
                return 1;
            case "GROUP":
                return 2;
            default:
                throw new IllegalArgumentException("Unknown conversation type " + name);
        }
    }
}
