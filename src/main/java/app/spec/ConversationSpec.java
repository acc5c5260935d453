package app.spec;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import app.chat2.ErrorCode;
import app.chat2.FriendRequestCenter;
import app.chat2.ProtocolException;

/**
 * What a scanned QR code holds, by its text: a friend card ("melnobex://friend?account=..."), a
 * group invitation ("demochat://group-invite?token=..."), a web link (app.link.ConversationSpec),
 * or anything else as plain text. The scanner routes each type to its own page.
 */
public final class ConversationSpec {
    /** Type codes, 1-based (ArgChecks.ordinal gives the scanner's 0..3). */
    public static final int FRIEND = 1;
    public static final int GROUP_INVITE = 2;
    public static final int WEB = 3;
    public static final int TEXT = 4;
    /** Start of the friend card payload MyQrCodeActivity encodes. */
    public static final String FRIEND_PREFIX = "melnobex://friend?account=";

    public final int type;
    /** The scanned text: the trimmed link for WEB, else as scanned. */
    public final String content;

    public ConversationSpec(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public static ConversationSpec parse(String raw) {
        String text = raw == null ? "" : raw;
        String trimmed = text.trim();
        URI uri = null;
        try {
            uri = new URI(trimmed);
        } catch (URISyntaxException ignored) {
        }
        String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri == null ? null : uri.getHost();
        if ("melnobex".equals(scheme) && "friend".equals(host)) {
            return new ConversationSpec(FRIEND, trimmed);
        }
        if ("demochat".equals(scheme) && "group-invite".equals(host)) {
            return new ConversationSpec(GROUP_INVITE, trimmed);
        }
        if (app.link.ConversationSpec.matches(trimmed)) {
            return new ConversationSpec(WEB, trimmed);
        }
        return new ConversationSpec(TEXT, text);
    }

    /**
     * The username a friend card names. Throws INVALID_ARGUMENT unless content is exactly the
     * friend prefix and one URL-encoded valid username.
     */
    public static String parseFriendAccount(String content) throws ProtocolException {
        String text = content == null ? "" : content.trim();
        if (!text.startsWith(FRIEND_PREFIX)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "QR code is not a friend card");
        }
        String encoded = text.substring(FRIEND_PREFIX.length());
        if (encoded.isEmpty() || encoded.indexOf('&') >= 0 || encoded.indexOf('#') >= 0) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Friend card account is invalid");
        }
        String account = Uri.decode(encoded);
        FriendRequestCenter.checkUsername(account);
        return account;
    }
}
