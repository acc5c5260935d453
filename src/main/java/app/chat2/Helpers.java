package app.chat2;

import java.util.Collection;
import java.util.List;

/**
 * Wire names of the protocol's small enumerations, kept as int codes (1, 2, ...; 0 means none),
 * and string building helpers.
 */
public final class Helpers {

    /**
     * Friend-request source from its stored name ("SEARCH", "OTHER", "QR"), as fragments keep it in
     * their arguments. Any other name throws IllegalArgumentException.
     */
    public static int parseSource(String name) {
        return Validators.SourceType.parse(name);
    }

    /** The stored name of a friend-request source; the inverse of parseSource. */
    public static String sourceName(int source) {
        return Validators.SourceType.nameOf(source);
    }

    /**
     * Report reason from its saved name: HARASSMENT 1, INAPPROPRIATE_CONTENT 2, FRAUD 3,
     * INFRINGEMENT 4, IMPERSONATION 5, OTHER 6. Any other name throws IllegalArgumentException.
     */
    public static int parseReportReason(String name) {
        switch (name) {
            case "HARASSMENT":
                return 1;
            case "INAPPROPRIATE_CONTENT":
                return 2;
            case "FRAUD":
                return 3;
            case "INFRINGEMENT":
                return 4;
            case "IMPERSONATION":
                return 5;
            case "OTHER":
                return 6;
            default:
                throw new IllegalArgumentException("Unknown report reason " + name);
        }
    }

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

    /** Wire name of a message-list page mode: 1 latest, 2 before, 3 after, 4 around, 5 reset, 6 unchanged. */
    public static String modeName(int mode) {
        switch (mode) {
            case 1:
                return "latest";
            case 2:
                return "before";
            case 3:
                return "after";
            case 4:
                return "around";
            case 5:
                return "reset";
            case 6:
                return "unchanged";
            default:
                throw new IllegalArgumentException("Unknown message list mode " + mode);
        }
    }

    /** The same name, as the diagnostics read it. */
    public static String syncModeName(int mode) {
        return modeName(mode);
    }

    /**
     * Wire name of a conversation-state action: 1 read, 2 unread, 3 announcement_read, 4 pin,
     * 5 mute, 6 hide. pin and mute carry their on/off value.
     */
    public static String actionName(int action) {
        switch (action) {
            case 1:
                return "read";
            case 2:
                return "unread";
            case 3:
                return "announcement_read";
            case 4:
                return "pin";
            case 5:
                return "mute";
            case 6:
                return "hide";
            default:
                throw new IllegalArgumentException("Unknown conversation action " + action);
        }
    }

    /** A builder holding first then second, for paths that append more. */
    public static StringBuilder builder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /**
     * Appends the two parts to builder and returns the whole text: a cache file name from its stem
     * and suffix (voice clip hash + extension, download name + ".part").
     */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Destination code of PopoNavigationActivity from the enum-style name its intents carry, in
     * the order of PopoNavigationActivity.intentForDestination: "CONVERSATION" 1 ..
     * "FRIEND_SEARCH" 8. Any other name throws IllegalArgumentException.
     */
    public static int parseDestination(String name) {
        switch (name) {
            case "CONVERSATION":
                return 1;
            case "UNIFIED_SEARCH":
                return 2;
            case "GROUP_CREATE":
                return 3;
            case "QR_SCANNER":
                return 4;
            case "GROUP_LIST":
                return 5;
            case "FRIEND_REQUESTS":
                return 6;
            case "FRIEND_PROFILE":
                return 7;
            case "FRIEND_SEARCH":
                return 8;
            default:
                throw new IllegalArgumentException("Unknown navigation destination " + name);
        }
    }
}
