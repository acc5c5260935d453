/*
 * Tests Conversation.fromJson on the friend and group rows built by Fixtures: valid rows parse and
 * survive a round trip through toJson, and rows that break a rule throw ProtocolException. Each
 * invalid case changes one field of a valid fixture and passes it to Fixtures.rejected. The last
 * test checks validateSyncOrder, which decides whether two rows are in the allowed order for a
 * sync list.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Conversation.fromJson: the rules of a conversation row from sync and conversation pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationTest {

    @Test
    public void validRowsParseAndSurviveTheirOwnJson() throws Exception {
        // The friend fixture gives type 1, last message status 1 ("normal") and state 1
        // ("chatting"), as asserted below.
        Conversation direct = Conversation.fromJson(Fixtures.friendConversation());
        assertEquals(1, direct.type);
        assertEquals(1, direct.lastMessage.status);
        assertTrue(direct.peerPresence.online);
        assertEquals(1, direct.state);
        // The group row's member_count 3 agrees with the member_count 3 inside its group object,
        // which is why it parses.
        Conversation group = Conversation.fromJson(Fixtures.groupConversation());
        assertEquals(2, group.type);
        assertEquals(3, group.group.memberCount);
        assertSame(MemberRole.OWNER, group.groupRole);
        // Serialising, parsing and serialising again must give the same string, so toJson writes
        // only what fromJson accepts.
        for (Conversation row : new Conversation[] {direct, group}) {
            String json = row.toJson().toString();
            assertEquals(json, Conversation.fromJson(new JSONObject(json)).toJson().toString());
        }
    }

    @Test
    public void directRowsRejectGroupStateAndForeignPeers() throws Exception {
        // Each row breaks a direct-row rule. A friend row may not have member_count or group_role,
        // its peer user u2 differs from target_id u1, and "channel" is not a known type.
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("member_count", 2)));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("group_role", "member")));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("peer", Fixtures.user("u2"))));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("type", "channel")));
    }

    @Test
    public void groupRowsMustAgreeWithTheirGroup() throws Exception {
        // Each row breaks a group-row rule. member_count 4 disagrees with the group's 3, a group
        // row may not have peer presence, "boss" is not a role, and "eager" is not an unread_mode.
        rejected(() -> Conversation.fromJson(Fixtures.groupConversation().put("member_count", 4)));
        rejected(() -> Conversation.fromJson(Fixtures.groupConversation().put("peer_presence",
                new JSONObject().put("online", true).put("online_updated_at", 1))));
        rejected(() -> Conversation.fromJson(Fixtures.groupConversation().put("group_role", "boss")));
        rejected(() -> Conversation.fromJson(Fixtures.groupConversation()
                .put("group", Fixtures.group().put("unread_mode", "eager"))));
    }

    @Test
    public void sequencesAndLastMessageMustBeConsistent() throws Exception {
        // Each row breaks a sequence or last-message rule. read_seq "5" is above last_seq "4",
        // "04" has a leading zero, a recalled message still has text "hi", and last_message's
        // conversation_seq "3" disagrees with last_seq "4". "hidden" is not a known state.
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("read_seq", "5")));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("last_seq", "04")));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation()
                .put("last_message", Fixtures.lastMessage().put("status", "recalled"))));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation()
                .put("last_message", Fixtures.lastMessage().put("conversation_seq", "3"))));
        rejected(() -> Conversation.fromJson(Fixtures.friendConversation().put("state", "hidden")));
        // A recalled last message is accepted once its text is null; it parses to status 2.
        JSONObject recalled = Fixtures.lastMessage().put("status", "recalled").put("text", JSONObject.NULL);
        assertEquals(2, Conversation.fromJson(Fixtures.friendConversation().put("last_message", recalled))
                .lastMessage.status);
    }

    @Test
    public void syncListsArePinnedFirstThenNewestFirst() throws Exception {
        // The fixture has pinned false, so older and newer differ only by last_message_time, 10
        // versus 20.
        Conversation older = Conversation.fromJson(Fixtures.friendConversation().put("last_message_time", 10));
        Conversation newer = Conversation.fromJson(Fixtures.friendConversation().put("last_message_time", 20));
        Conversation pinned = Conversation.fromJson(Fixtures.friendConversation().put("pinned", true));
        // validateSyncOrder(a, b) accepts a before b when a is newer or a is pinned. It throws for
        // the reverse of either case.
        Conversation.validateSyncOrder(newer, older);
        Conversation.validateSyncOrder(pinned, newer);
        rejected(() -> Conversation.validateSyncOrder(older, newer));
        rejected(() -> Conversation.validateSyncOrder(newer, pinned));
    }
}
