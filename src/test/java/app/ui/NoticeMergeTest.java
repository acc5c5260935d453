/*
 * Checks how ViewUtils.pickBetterCandidate chooses between two copies of a social notice. The
 * helper builds notices through SocialNotice.parse from server-shaped JSON in which only the id,
 * status and update time vary. Pending copies get a null handled_at and accept and reject
 * permissions; answered copies get handled_at equal to updated_at and neither permission. The
 * asserts require that the later update wins in both argument orders, that at equal times an
 * answer beats a pending copy, and that a copy with another id never replaces the one shown.
 */
package app.ui;

import android.app.Application;

import app.chat2.SocialNotice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertSame;

/** How a request's state changes reach a shown notice: the list and the detail keep the better of two copies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoticeMergeTest {
    private static SocialNotice notice(String id, String status, long updatedAt) throws Exception {
        JSONObject user = new JSONObject().put("id", "7").put("user_id", "u2").put("username", "bob").put("nickname", "Bob")
                .put("avatar", "").put("signature", "").put("profile_updated_at", 5);
        // The recipient is copied from the actor's JSON text, so overriding its id, user_id and
        // username leaves the actor object untouched.
        JSONObject me = new JSONObject(user.toString()).put("id", "8").put("user_id", "u1").put("username", "amy");
        boolean pending = "pending".equals(status);
        return SocialNotice.parse(new JSONObject().put("notice_id", id).put("type", "friend_request")
                .put("group", JSONObject.NULL).put("direction", "received").put("status", status).put("message", "hi")
                .put("source", "search").put("created_at", 100).put("updated_at", updatedAt)
                .put("handled_at", pending ? JSONObject.NULL : (Object) updatedAt).put("actor", user).put("recipient", me)
                .put("subject", JSONObject.NULL)
                .put("permissions", new JSONObject().put("accept", pending).put("reject", pending)));
    }

    @Test
    public void theNewerCopyWinsAndAnAnswerIsNotUndoneByAPendingEcho() throws Exception {
        SocialNotice pending = notice("31", "pending", 100);
        SocialNotice accepted = notice("31", "accepted", 200);
        assertSame(accepted, ViewUtils.pickBetterCandidate(pending, accepted));
        assertSame(accepted, ViewUtils.pickBetterCandidate(accepted, pending));
        SocialNotice rejectedSameTime = notice("31", "rejected", 100);
        // Both copies have updated_at 100, so the status alone decides, whichever argument comes
        // first.
        assertSame(rejectedSameTime, ViewUtils.pickBetterCandidate(rejectedSameTime, pending));
        assertSame(rejectedSameTime, ViewUtils.pickBetterCandidate(pending, rejectedSameTime));
        SocialNotice other = notice("32", "accepted", 300);
        assertSame("another notice leaves the shown one", pending, ViewUtils.pickBetterCandidate(pending, other));
    }
}
