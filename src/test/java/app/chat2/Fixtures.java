/*
 * Builds fresh, valid server JSON objects for the tests: a user, a group, a last message, and
 * friend and group conversation rows. The fields agree with each other, so a test that changes one
 * field tests exactly that rule. rejected runs a parse and returns the ProtocolException it must
 * throw.
 */
package app.chat2;

import org.json.JSONException;
import org.json.JSONObject;

/** Valid server objects, shaped as the server sends them; tests change one field at a time. */
final class Fixtures {
    private Fixtures() {
    }

    static JSONObject user(String userId) throws JSONException {
        return new JSONObject().put("id", "7").put("user_id", userId).put("username", "ann")
                .put("nickname", "Ann").put("avatar", "").put("signature", "").put("profile_updated_at", 5);
    }

    static JSONObject group() throws JSONException {
        // member_count 3, last_seq "4" and announcement_updated_at 50 are the values that
        // groupConversation and GroupMembershipTest rely on to match.
        return new JSONObject().put("group_id", "g1").put("owner_id", "u1").put("name", "Team").put("avatar", "")
                .put("avatar_custom", false).put("announcement", "Hello").put("announcement_author_id", "u1")
                .put("announcement_author_name", "Ann").put("announcement_updated_at", 50).put("all_muted", false)
                .put("join_approval_required", false).put("member_count", 3).put("unread_mode", "fanout")
                .put("last_mid", "12").put("last_seq", "4").put("last_message_at", 90)
                .put("conversation_updated_at", 100).put("created_at", 1).put("updated_at", 60).put("status", "active");
    }

    static JSONObject lastMessage() throws JSONException {
        // mid "12" and conversation_seq "4" match the last_mid and last_seq of friendConversation.
        // Status "normal" keeps text "hi".
        return new JSONObject().put("mid", "12").put("conversation_seq", "4").put("sender_id", "u1")
                .put("sender_name", "Ann").put("type", "text").put("status", "normal").put("text", "hi")
                .put("file_name", JSONObject.NULL).put("created_at", 90).put("updated_at", 90);
    }

    static JSONObject friendConversation() throws JSONException {
        // target_id u1 equals the peer's user_id, and read_seq "3" does not exceed last_seq "4",
        // so the row passes the consistency checks.
        return new JSONObject().put("conversation_id", "friend_dTE").put("type", "friend").put("target_id", "u1")
                .put("name", "Ann").put("avatar", "").put("member_count", JSONObject.NULL).put("all_muted", false)
                .put("send_forbidden_until", 0).put("group_role", JSONObject.NULL).put("peer", user("u1"))
                .put("peer_presence", new JSONObject().put("online", true).put("online_updated_at", 3))
                .put("last_mid", "12").put("last_seq", "4").put("read_seq", "3").put("peer_read_seq", "2")
                .put("announcement_updated_at", 0).put("announcement_unread", false).put("mention_unread", false)
                .put("updated_at", 100).put("last_message_time", 90).put("last_message", lastMessage())
                .put("unread_count", 1).put("pinned", false).put("muted", false).put("state", "chatting");
    }

    static JSONObject groupConversation() throws JSONException {
        // Starts from the friend row and overrides it into a group row. The fields that are only
        // for direct rows become null, and member_count matches group()'s 3.
        return friendConversation().put("conversation_id", "group_g1").put("type", "group").put("target_id", "g1")
                .put("name", "Team").put("member_count", 3).put("group_role", "owner").put("group", group())
                .put("peer", JSONObject.NULL).put("peer_presence", JSONObject.NULL).put("read_seq", JSONObject.NULL)
                .put("peer_read_seq", JSONObject.NULL).put("announcement_updated_at", 50)
                .put("announcement_unread", true).put("unread_count", 0).put("pinned", true);
    }

    /** Runs the parse and returns its ProtocolException; fails the test if it parsed. */
    static ProtocolException rejected(Parse parse) throws Exception {
        // Only ProtocolException is caught. Any other exception propagates and fails the test, so
        // a parse that crashes in some other way does not count as a rejection.
        try {
            parse.run();
        } catch (ProtocolException e) {
            return e;
        }
        throw new AssertionError("parsed although invalid");
    }

    /**
     * run may throw checked exceptions, so lambdas that call fromJson or put compile without try
     * blocks.
     */
    interface Parse {
        void run() throws Exception;
    }
}
