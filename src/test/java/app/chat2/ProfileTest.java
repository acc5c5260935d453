/*
 * Checks the parsers and merges for user profiles, presence and friend conversation profiles. Each
 * test builds JSON replies from Fixtures or from friendProfile, changes one field, and expects the
 * result to be kept, replaced or rejected. Rejection is asserted through Fixtures.rejected. Merges
 * must return the newer instance, refuse a different user, and refuse two versions that share a
 * timestamp but differ in content.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** User profile, presence and friend profile replies: parsing rules and version merges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileTest {

    /**
     * Builds a self-consistent friend reply. Its id is friend_dTE, the relation status is friend
     * with an empty remark, the initial is upper case, the user is not blocked, the conversation
     * is available, and presence is null. Each test builds a fresh copy and edits one part, so a
     * single broken rule causes each rejection.
     */
    private static JSONObject friendProfile() throws Exception {
        return new JSONObject().put("conversation_id", "friend_dTE")
                .put("conversation_settings", new JSONObject().put("available", true).put("pinnable", true)
                        .put("pinned", false).put("muted", false))
                .put("user", Fixtures.user("u1"))
                .put("relation", new JSONObject().put("status", "friend").put("remark", "").put("display_name", "Ann")
                        .put("initial", "A").put("updated_at", 10).put("blocked", false))
                .put("permissions", new JSONObject().put("message", true).put("set_remark", true)
                        .put("add_friend", false).put("block_user", true).put("report_user", true))
                .put("presence", JSONObject.NULL);
    }

    @Test
    public void userProfilesMergeOnlyForwardAndOnlyForTheSameUser() throws Exception {
        UserProfile v5 = UserProfile.fromJson(Fixtures.user("u1"));
        UserProfile v6 = UserProfile.fromJson(Fixtures.user("u1").put("nickname", "Anna").put("profile_updated_at", 6));
        // Merge returns the instance with the later profile_updated_at, whichever side it is
        // called on, and does not build a copy.
        assertSame(v6, v5.merge(v6));
        assertSame(v6, v6.merge(v5));
        // This profile keeps the fixture's timestamp but changes the nickname. Equal versions with
        // different content are refused rather than merged.
        rejected(() -> v5.merge(UserProfile.fromJson(Fixtures.user("u1").put("nickname", "Anna"))));
        rejected(() -> v5.merge(UserProfile.fromJson(Fixtures.user("u2"))));
        // A JSON null username parses to a null field. An id of "0" is rejected.
        assertNull(UserProfile.fromJson(Fixtures.user("u1").put("username", JSONObject.NULL)).username);
        rejected(() -> UserProfile.fromJson(Fixtures.user("u1").put("id", "0")));
        assertEquals("Anna", v6.toSummary().nickname);
    }

    @Test
    public void presenceIsNullableAndNeverGoesBack() throws Exception {
        JSONObject row = new JSONObject().put("p", JSONObject.NULL);
        assertNull(Presence.fromJson(row, "p"));
        rejected(() -> Presence.fromJson(new JSONObject().put("p", "online"), "p"));
        // The first constructor argument orders presences: 99 is older than 100 and 101 is newer.
        Presence online = new Presence(100, true);
        assertSame(online, online.merge(new Presence(99, false)));
        assertFalse(online.merge(new Presence(101, false)).online);
        // An equal timestamp with a different online state is a conflict and is rejected.
        rejected(() -> online.merge(new Presence(100, false)));
    }

    @Test
    public void friendProfileRepliesMustBeConsistent() throws Exception {
        ConversationProfile profile = ConversationProfile.parse(friendProfile(), "friend_dTE");
        assertTrue(profile.isFriend());
        // The settings fixture is available, so it parses as active.
        assertTrue(profile.settings.active);
        rejected(() -> ConversationProfile.parse(friendProfile(), "friend_other"));
        // Each variant below breaks one rule and must be rejected. The stranger carries a remark
        // with set_remark off, the initial is lower case, the user is blocked, or the conversation
        // is unavailable. The line before checks that the reply's conversation id must match the
        // requested one.
        JSONObject stranger = friendProfile();
        stranger.getJSONObject("relation").put("status", "stranger").put("remark", "Boss");
        stranger.getJSONObject("permissions").put("set_remark", false);
        rejected(() -> ConversationProfile.parse(stranger, "friend_dTE"));
        JSONObject lowerInitial = friendProfile();
        lowerInitial.getJSONObject("relation").put("initial", "a");
        rejected(() -> ConversationProfile.parse(lowerInitial, "friend_dTE"));
        JSONObject blocked = friendProfile();
        blocked.getJSONObject("relation").put("blocked", true);
        rejected(() -> ConversationProfile.parse(blocked, "friend_dTE"));
        JSONObject unavailable = friendProfile();
        unavailable.getJSONObject("conversation_settings").put("available", false);
        rejected(() -> ConversationProfile.parse(unavailable, "friend_dTE"));
    }

    @Test
    public void relationProfileWinsOverNicknameOnUserUpdate() throws Exception {
        ConversationProfile profile = ConversationProfile.parse(friendProfile(), "friend_dTE");
        UserProfile renamed = UserProfile.fromJson(Fixtures.user("u1").put("nickname", "Anna").put("profile_updated_at", 6));
        // With no cached relation, the newer user profile's nickname becomes the display name.
        assertEquals("Anna", profile.merge(new CacheStore(renamed, null)).displayName);
        JSONObject remarked = friendProfile();
        remarked.getJSONObject("relation").put("remark", "Sis").put("display_name", "Sis").put("updated_at", 11);
        ConversationProfile relation = ConversationProfile.parse(remarked, "friend_dTE");
        // A cached relation updated at 11, with remark "Sis", takes precedence over the nickname
        // from the user update.
        assertEquals("Sis", profile.merge(new CacheStore(renamed, relation)).displayName);
        JSONObject unfriended = friendProfile();
        unfriended.getJSONObject("relation").put("status", "stranger");
        unfriended.getJSONObject("permissions").put("set_remark", false);
        ConversationProfile stranger = ConversationProfile.parse(unfriended, "friend_dTE");
        // A cached relation whose status is no longer friend cannot be merged into a friend
        // profile and is rejected.
        rejected(() -> profile.merge(new CacheStore(renamed, stranger)));
    }
}
