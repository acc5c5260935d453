/*
 * Checks the parsing of scanned text. ConversationSpec.parse sorts a payload into friend code,
 * group invite, web link or plain text, and parseFriendAccount percent-decodes the account.
 * GroupInviteQr.parseInviteToken returns the token from a well-formed invite and throws
 * ProtocolException otherwise.
 */
package app.ui;

import app.chat2.GroupInviteQr;
import app.chat2.ProtocolException;
import app.spec.ConversationSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** How a scanned text is read: friend code, group invite, web link or text; invite token checks. */
@RunWith(RobolectricTestRunner.class)
public class QrPayloadTest {
    private static final String INVITE = "demochat://group-invite?token=g1001.abcdefghijklmnopqrstuvwxyz0123456789";

    @Test
    public void payloadKinds() throws Exception {
        assertEquals(ConversationSpec.FRIEND, ConversationSpec.parse("melnobex://friend?account=ann%20b").type);
        assertEquals("ann b", ConversationSpec.parseFriendAccount("melnobex://friend?account=ann%20b"));
        assertEquals(ConversationSpec.GROUP_INVITE, ConversationSpec.parse(INVITE).type);
        assertEquals(ConversationSpec.WEB, ConversationSpec.parse("https://example.org/x").type);
        assertEquals(ConversationSpec.TEXT, ConversationSpec.parse("just words").type);
    }

    @Test
    public void aFriendCodeWithoutAnAccountIsRefused() {
        // An empty account value is refused rather than returned as an empty string.
        assertThrows(ProtocolException.class, () -> ConversationSpec.parseFriendAccount("melnobex://friend?account="));
    }

    @Test
    public void inviteTokenChecks() throws Exception {
        assertEquals("g1001.abcdefghijklmnopqrstuvwxyz0123456789", GroupInviteQr.parseInviteToken(INVITE));
        // Each call breaks one thing: a token that is too short, another scheme, an extra query
        // parameter, and a percent-encoded dot in place of the literal one.
        assertThrows(ProtocolException.class, () -> GroupInviteQr.parseInviteToken("demochat://group-invite?token=a.b"));
        assertThrows(ProtocolException.class, () -> GroupInviteQr.parseInviteToken(INVITE.replace("demochat", "otherapp")));
        assertThrows(ProtocolException.class, () -> GroupInviteQr.parseInviteToken(INVITE + "&x=1"));
        assertThrows(ProtocolException.class, () -> GroupInviteQr.parseInviteToken(INVITE.replace(".", "%2E")));
    }
}
