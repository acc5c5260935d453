package app.chat2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/** Parses group invite QR payloads. */
public final class GroupInviteQr {
    /**
     * Token is 1 to 32 URL-safe characters, one dot, then at least one more such character.
     */
    public static final Pattern tokenPattern = Pattern.compile("[A-Za-z0-9_-]{1,32}\\.[A-Za-z0-9_-]+");

    /** The invite payload (the QR text) as the server issued it. */
    public final String token;
    /** The group's conversation id ("group_<id>"), opened once joined. */
    public final String conversationId;
    /** The group's name. */
    public final String groupName;
    public final String avatarUrl;
    /** Members now in the group (1..500). */
    public final int memberCount;
    /** The user's membership is active. */
    public final boolean isMember;
    /** The user's join request waits for approval. */
    public final boolean isPending;
    /** Joining needs an administrator's approval. */
    public final boolean requiresApproval;
    /** The user can join (or ask to join) now. */
    public final boolean canJoin;
    public final GroupState group;

    public GroupInviteQr(String token, String conversationId, String groupName, String avatarUrl, int memberCount,
            boolean isMember, boolean isPending, boolean requiresApproval, boolean canJoin, GroupState group) {
        this.token = token;
        this.conversationId = conversationId;
        this.groupName = groupName;
        this.avatarUrl = avatarUrl;
        this.memberCount = memberCount;
        this.isMember = isMember;
        this.isPending = isPending;
        this.requiresApproval = requiresApproval;
        this.canJoin = canJoin;
        this.group = group;
    }

    public static String parseInviteToken(String raw) throws ProtocolException {
        // The length is bounded before URI parsing, so oversized payloads are rejected without
        // being parsed.
        if (raw.length() < 48 || raw.length() > 4_096) {
            throw new ProtocolException(ErrorCode.GROUP_INVITE_INVALID, "Group invite QR payload length is invalid");
        }
        try {
            var uri = new URI(raw);
            if (!"demochat".equals(uri.getScheme())
                    || !"group-invite".equals(uri.getHost())
                    || !uri.getRawPath().isEmpty()
                    || uri.getFragment() != null || uri.getRawQuery() == null
                    || !uri.getRawQuery().startsWith("token=")
                    || uri.getRawQuery().indexOf('&') >= 0) {
                throw new ProtocolException(ErrorCode.GROUP_INVITE_INVALID, "QR code is not a valid group invitation");
            }
            // The raw query is used, so a percent-encoded token fails the pattern instead of being
            // decoded.
            String token = uri.getRawQuery().substring("token=".length());
            if (!tokenPattern.matcher(token).matches()) {
                throw new ProtocolException(ErrorCode.GROUP_INVITE_INVALID, "Group invite QR token is invalid");
            }
            return token;
        } catch (URISyntaxException e) {
            throw new ProtocolException(ErrorCode.GROUP_INVITE_INVALID, "Group invite QR payload is invalid", e, 0);
        }
    }
}
