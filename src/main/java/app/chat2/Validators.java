package app.chat2;

/**
 * Argument checks the IM layer runs before it sends a request, grouped by what they check. Each
 * failure is an INVALID_ARGUMENT ProtocolException naming the argument.
 */
public final class Validators {
    private Validators() {}

    /** True for C0 controls and DEL; line feed and tab pass only when allowed. */
    static boolean isControl(int c, boolean allowBreaks) {
        if (allowBreaks && (c == '\n' || c == '\t')) {
            return false;
        }
        return c < 0x20 || c == 0x7f;
    }

    /**
     * Server ids (notice ids and the like): 1 to 64 ASCII digits without a leading zero, the form
     * the server gives them out in.
     */
    public static final class IdValidator {
        private IdValidator() {}

        public static void validate(String id, String name) throws ProtocolException {
            boolean valid = id != null && !id.isEmpty() && id.length() <= 64 && id.charAt(0) != '0';
            for (int i = 0; valid && i < id.length(); i++) {
                char c = id.charAt(i);
                valid = c >= '0' && c <= '9';
            }
            if (!valid) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, name + " is invalid");
            }
        }
    }

    /**
     * Usernames: 1 to 64 code points, no leading or trailing whitespace, no control characters.
     */
    public static final class UserValidator {
        private UserValidator() {}

        public static void check(String username) throws ProtocolException {
            if (username == null || username.isEmpty()
                    || username.codePointCount(0, username.length()) > 64
                    || !username.equals(username.trim())
                    || username.codePoints().anyMatch(c -> isControl(c, false))) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "username is invalid");
            }
        }
    }

    /**
     * Message text: not blank, at most 4000 code points, no control characters but line feed and
     * tab. clientMessageId and requestId name the draft the text belongs to; reply is the quoted
     * message, which this check does not read.
     */
    public static final class TextValidator {
        private TextValidator() {}

        public static void validate(String clientMessageId, String requestId, String text, Object reply)
                throws ProtocolException {
            if (clientMessageId == null || clientMessageId.isEmpty() || requestId == null || requestId.isEmpty()) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "message id is invalid");
            }
            if (text == null || text.trim().isEmpty()
                    || text.codePointCount(0, text.length()) > 4000
                    || text.codePoints().anyMatch(c -> isControl(c, true))) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "text is invalid");
            }
        }
    }

    /**
     * How a friend request was started: 1 search by username, 2 any other page (profile, group,
     * contact card), 3 QR code. The name is sent lowercased as the request's source.
     */
    public static final class SourceType {
        private SourceType() {}

        public static final int SEARCH = 1;
        public static final int OTHER = 2;
        public static final int QR = 3;

        public static String nameOf(int source) {
            switch (source) {
                case SEARCH:
                    return "SEARCH";
                case OTHER:
                    return "OTHER";
                case QR:
                    return "QR";
                default:
                    throw new IllegalArgumentException("Unknown friend request source " + source);
            }
        }

        /** Inverse of nameOf; case does not matter. */
        public static int parse(String name) {
            switch (name.toUpperCase(java.util.Locale.ROOT)) {
                case "SEARCH":
                    return SEARCH;
                case "OTHER":
                    return OTHER;
                case "QR":
                    return QR;
                default:
                    throw new IllegalArgumentException("Unknown friend request source " + name);
            }
        }
    }
}
