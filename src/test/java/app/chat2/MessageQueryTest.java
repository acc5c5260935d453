/*
 * Checks how MessageQuery builds request paths, derives conversation ids and validates its
 * arguments, and how Mentions validates a mention list. Every test calls static factories and
 * asserts on the results, so no state is shared between assertions.
 */
package app.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.conversation.ConversationSpec;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Message list requests: the ids and paths they address, and mention lists sent with a message. */
public class MessageQueryTest {

    @Test
    public void queriesBuildTheirServerPaths() {
        // Query values are form-encoded, so the space in the id becomes '+'. The after and around
        // forms append their own key after conversation_id.
        assertEquals("/app/sdk/messages?conversation_id=group_g+1",
                MessageQuery.forConversation("group_g 1").toPath());
        assertEquals("/app/sdk/messages?conversation_id=c1&after_seq=0",
                MessageQuery.afterSeq("c1", "0").toPath());
        assertEquals("/app/sdk/messages?conversation_id=c1&around_mid=42",
                MessageQuery.aroundMessageId("c1", "42").toPath());
        // A spec of type 2 goes to the separate resolve endpoint with type=group, and its target
        // id is percent-encoded, so '/' becomes %2F.
        assertEquals("/app/sdk/conversations/resolve?type=group&target_id=g%2F1",
                MessageQuery.fromSpec(new ConversationSpec(2, "g/1")).toPath());
    }

    @Test
    public void directConversationIdsAreUnpaddedUrlSafeBase64() {
        assertEquals("friend_dTE", MessageQuery.fromSpec(new ConversationSpec(1, "u1")).conversationId);
        // The '-' in this expected id shows the URL-safe alphabet. Group specs (type 2) keep the
        // raw target id after "group_".
        assertEquals("friend_Pz8-", MessageQuery.fromSpec(new ConversationSpec(1, "??>")).conversationId);
        assertEquals("group_g1", MessageQuery.fromSpec(new ConversationSpec(2, "g1")).conversationId);
    }

    @Test
    public void sequencesAndIdsAreValidated() {
        // Leading zeros and a 21-digit value are refused. The flag decides whether "0" counts: it
        // is accepted only when the flag is true.
        assertFalse(MessageQuery.isValidSeq("007", true));
        assertFalse(MessageQuery.isValidSeq("0", false));
        assertTrue(MessageQuery.isValidSeq("0", true));
        assertFalse(MessageQuery.isValidSeq("123456789012345678901", true));
        // Each factory must throw IllegalArgumentException for a negative sequence, a zero message
        // id, a tab in the id or an empty id. A call that returns normally reaches fail and ends
        // the test.
        for (Runnable bad : Arrays.<Runnable>asList(
                () -> MessageQuery.afterSeq("c1", "-1"),
                () -> MessageQuery.aroundMessageId("c1", "0"),
                () -> MessageQuery.forConversation("tab\tid"),
                () -> MessageQuery.forConversation(""))) {
            try {
                bad.run();
                fail("accepted");
            } catch (IllegalArgumentException expected) {
                // rejected as it should be
            }
        }
    }

    @Test
    public void mentionListsAreBoundedUniqueAndClean() throws Exception {
        assertEquals(Arrays.asList("u1", "u2"), Mentions.of(Arrays.asList("u1", "u2")).userIds);
        // The rejected lists are an empty list, a repeated id, an id with a leading space, one id
        // of 33 'é' characters, and 51 copies of "u". Each must raise ProtocolException carrying
        // INVALID_ARGUMENT.
        for (java.util.List<String> bad : Arrays.asList(Collections.<String>emptyList(), Arrays.asList("u1", "u1"),
                Arrays.asList(" u1"), Collections.nCopies(1, "\u00e9".repeat(33)), Collections.nCopies(51, "u"))) {
            try {
                Mentions.of(bad);
                fail("accepted " + bad);
            } catch (ProtocolException expected) {
                assertEquals(ErrorCode.INVALID_ARGUMENT, expected.code);
            }
        }
    }
}
