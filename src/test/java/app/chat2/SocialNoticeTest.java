/*
 * Checks how SocialNotice.parse accepts or refuses friend requests, group invitations and unknown
 * notice types. It also covers how the counterpart and group name are read. Each test edits a copy
 * of one pending friend-request fixture, so each rejection comes from the changed field.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Friend requests, join requests and invitations as the notice list receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialNoticeTest {

    /**
     * A received pending friend_request from u2 to u1. It has a null group, subject and
     * handled_at, and both accept and reject permissions are on.
     */
    private static JSONObject request() throws Exception {
        return new JSONObject().put("notice_id", "31").put("type", "friend_request").put("group", JSONObject.NULL)
                .put("direction", "received").put("status", "pending").put("message", "hi").put("source", "search")
                .put("created_at", 100).put("updated_at", 100).put("handled_at", JSONObject.NULL)
                .put("actor", Fixtures.user("u2")).put("recipient", Fixtures.user("u1")).put("subject", JSONObject.NULL)
                .put("permissions", new JSONObject().put("accept", true).put("reject", true));
    }

    @Test
    public void pendingRequestsCanBeAnsweredByTheRecipientOnly() throws Exception {
        SocialNotice notice = SocialNotice.parse(request());
        assertTrue(notice.canAccept);
        assertEquals("u2", notice.getCounterpart().userId);
        // A sent request must not carry accept or reject permissions. Here they are still on, so
        // it is refused.
        rejected(() -> SocialNotice.parse(request().put("direction", "sent")));
        SocialNotice sent = SocialNotice.parse(request().put("direction", "sent")
                .put("permissions", new JSONObject().put("accept", false).put("reject", false)));
        // The counterpart is the actor u2 for a received notice and the recipient u1 for a sent
        // one.
        assertEquals("u1", sent.getCounterpart().userId);
    }

    @Test
    public void typeDecidesGroupAndSubject() throws Exception {
        rejected(() -> SocialNotice.parse(request().put("group", Fixtures.group())));
        // A friend request refuses a group. The group key must be present, even if its value is
        // null, so removing it is refused too.
        JSONObject missingGroup = request();
        missingGroup.remove("group");
        rejected(() -> SocialNotice.parse(missingGroup));
        // An invitation needs both a group and a subject. With a subject of u3, the counterpart is
        // that subject.
        rejected(() -> SocialNotice.parse(request().put("type", "group_invitation").put("group", Fixtures.group())));
        SocialNotice invitation = SocialNotice.parse(request().put("type", "group_invitation")
                .put("group", Fixtures.group()).put("subject", Fixtures.user("u3")));
        assertEquals("Team", invitation.getGroupName());
        assertEquals("u3", invitation.getCounterpart().userId);
        rejected(() -> SocialNotice.parse(request().put("type", "poke")));
    }

    @Test
    public void handledTimeAndMessageAreChecked() throws Exception {
        // A pending notice may not carry handled_at.
        rejected(() -> SocialNotice.parse(request().put("handled_at", 100)));
        JSONObject accepted = request().put("status", "accepted").put("updated_at", 200)
                .put("permissions", new JSONObject().put("accept", false).put("reject", false));
        // A handled time of 150, not after updated_at 200, is accepted; 250 is refused. Reparsing
        // from text gives each case its own copy.
        SocialNotice.parse(new JSONObject(accepted.toString()).put("handled_at", 150));
        rejected(() -> SocialNotice.parse(new JSONObject(accepted.toString()).put("handled_at", 250)));
        // The message must be present and free of control characters such as a tab.
        rejected(() -> SocialNotice.parse(request().put("message", "tab\there")));
        rejected(() -> SocialNotice.parse(request().put("message", JSONObject.NULL)));
    }
}
