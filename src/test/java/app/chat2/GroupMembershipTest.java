/*
 * Tests GroupMembership.fromJson on directory rows made of a group object and a membership object.
 * It covers how withGroup updates the unread flag for the announcement when a newer group arrives,
 * and that GroupMember needs a known role and a non-empty display name. The group's
 * announcement_updated_at acts as the announcement version compared across these steps.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Group directory rows, group members and the group object they carry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupMembershipTest {

    private static JSONObject row() throws Exception {
        // An active plain member with the announcement unread; its group is the Fixtures group,
        // with announcement version 50.
        return new JSONObject().put("group", Fixtures.group())
                .put("membership", new JSONObject().put("status", "active").put("role", "member").put("remark", "")
                        .put("announcement_unread", true).put("conversation_id", "group_g1").put("joined_at", 1)
                        .put("updated_at", 2).put("send_forbidden_until", 0));
    }

    /**
     * Overrides the announcement text and its version; a null text is written as JSON null.
     */
    private static ConversationDescription group(String announcement, long announcementUpdatedAt) throws Exception {
        return ConversationDescription.fromJson(Fixtures.group()
                .put("announcement", announcement == null ? JSONObject.NULL : announcement)
                .put("announcement_updated_at", announcementUpdatedAt));
    }

    @Test
    public void membershipRowsTakeTheirGroupAndRejectBadState() throws Exception {
        GroupMembership membership = GroupMembership.fromJson(row());
        assertEquals("g1", membership.groupId);
        assertEquals("Team", membership.displayName);
        // The announcement version is taken from the group's announcement_updated_at, 50.
        assertEquals(50, membership.announcementVersion);
        assertSame(MemberRole.MEMBER, membership.role);
        // A membership with status "left" is rejected as a directory row.
        JSONObject left = row();
        left.getJSONObject("membership").put("status", "left");
        rejected(() -> GroupMembership.fromJson(left));
        // A null announcement is rejected while the membership still says announcement_unread
        // true. "archived" is not a known group status.
        JSONObject noAnnouncement = row().put("group", Fixtures.group().put("announcement", JSONObject.NULL));
        rejected(() -> GroupMembership.fromJson(noAnnouncement));
        JSONObject unknownStatus = row().put("group", Fixtures.group().put("status", "archived"));
        rejected(() -> GroupMembership.fromJson(unknownStatus));
    }

    @Test
    public void announcementUnreadFollowsTheAnnouncementVersion() throws Exception {
        JSONObject read = row();
        // Announcement read, membership updated at 60.
        read.getJSONObject("membership").put("announcement_unread", false).put("updated_at", 60);
        GroupMembership membership = GroupMembership.fromJson(read);
        // A group with the same announcement version 50 changes nothing, and the same instance
        // comes back.
        assertSame(membership, membership.withGroup(group("Hello", 50)));
        // Version 70 is newer than 50, so the announcement becomes unread again, and the version
        // moves to 70.
        GroupMembership newer = membership.withGroup(group("Moved", 70));
        assertTrue(newer.announcementUnread);
        assertEquals(70, newer.announcementVersion);
        // Removing the announcement clears the unread flag. A group with the older version 40
        // leaves it unread.
        assertFalse(newer.withGroup(group(null, 70)).announcementUnread);
        assertTrue(newer.withGroup(group("Old", 40)).announcementUnread);
    }

    @Test
    public void groupMembersNeedAKnownRoleAndAName() throws Exception {
        JSONObject member = new JSONObject().put("role", "admin").put("user", Fixtures.user("u2"))
                .put("display_name", "Bo").put("presence", JSONObject.NULL).put("send_forbidden_until", 0)
                .put("joined_at", 1).put("updated_at", 1);
        assertSame(MemberRole.ADMIN, GroupMember.fromJson(member).role);
        // Each case edits a copy made from member's text, so member itself stays valid for the
        // next case.
        rejected(() -> GroupMember.fromJson(new JSONObject(member.toString()).put("role", "guest")));
        rejected(() -> GroupMember.fromJson(new JSONObject(member.toString()).put("display_name", "")));
    }
}
