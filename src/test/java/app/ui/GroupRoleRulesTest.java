/*
 * Registers an owner, an admin and a member on the server, makes the owner friends with both,
 * creates a group of the three and promotes the admin. It then fetches the group detail once as
 * each user and turns each into a GroupState with that user's id. Finally it checks the permission
 * flags and ViewUtils.canChangeMemberRole against the expected ranks. No activity is started; the
 * test runs under the plain Android Application rather than the class named in the manifest.
 */
package app.ui;

import android.app.Application;

import app.chat2.GroupState;
import app.chat2.MemberRole;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Roles and permission flags: who may mute or change whom (ViewUtils.canChangeMemberRole, which the mute page and
 * the pickers use), read from the group as the server stand-in describes it to the owner, an admin and a member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupRoleRulesTest {
    @Test
    public void ownerOutranksAdminsAdminsOutrankMembersNobodyActsOnThemselves() throws Exception {
        String owner = AppFlow.registerOnServer("rown", "secret123");
        String admin = AppFlow.registerOnServer("radm", "secret123");
        String member = AppFlow.registerOnServer("rmem", "secret123");
        // Runs once per friend: the friend sends a request to the owner, and the owner accepts it.
        for (String friend : new String[] {admin, member}) {
            TestServer.exec("friend " + friend + " " + owner);
            TestServer.exec("accept " + owner);
        }
        // The group id is read from the console's JSON reply, under group.group_id.
        String groupId = new JSONObject(TestServer.exec("group " + owner + " " + admin + "," + member))
                .getJSONObject("group").getString("group_id");
        // Promotes only the admin, with an empty demote list. It happens before any state is read,
        // so all three views see the promotion.
        TestServer.exec("api " + owner + " POST /app/sdk/groups/admins " + new JSONObject().put("group_id", groupId)
                .put("promote_ids", new JSONArray().put(GroupSteps.userId(admin))).put("demote_ids", new JSONArray()));
        GroupState asOwner = state(owner, groupId);
        GroupState asAdmin = state(admin, groupId);
        GroupState asMember = state(member, groupId);
        String ownerId = GroupSteps.userId(owner);
        String adminId = GroupSteps.userId(admin);
        String memberId = GroupSteps.userId(member);

        // The owner may manage admins and dissolve the group, but may not leave it.
        assertTrue(asOwner.canManageAdmins && asOwner.canDissolveGroup && !asOwner.canLeaveGroup);
        assertTrue(ViewUtils.canChangeMemberRole(asOwner, adminId, MemberRole.ADMIN));
        assertTrue(ViewUtils.canChangeMemberRole(asOwner, memberId, MemberRole.MEMBER));
        // Passing the owner's own id shows that nobody may act on themselves.
        assertFalse(ViewUtils.canChangeMemberRole(asOwner, ownerId, MemberRole.OWNER));

        // The admin may manage mutes and leave, but may not manage admins.
        assertTrue(asAdmin.canManageMute && !asAdmin.canManageAdmins && asAdmin.canLeaveGroup);
        assertTrue(ViewUtils.canChangeMemberRole(asAdmin, memberId, MemberRole.MEMBER));
        assertFalse(ViewUtils.canChangeMemberRole(asAdmin, ownerId, MemberRole.OWNER));
        // Here the viewer is the admin, so this case checks acting on oneself.
        assertFalse(ViewUtils.canChangeMemberRole(asAdmin, adminId, MemberRole.ADMIN));

        // A plain member has none of the management flags.
        assertFalse(asMember.canManageMute || asMember.canRenameGroup || asMember.canRemoveMember);
        // A member may not act on the higher-ranked admin.
        assertFalse(ViewUtils.canChangeMemberRole(asMember, adminId, MemberRole.MEMBER));
    }

    /** The group detail as a user gets it, read the way the group pages read it (GroupState, viewer's id). */
    private static GroupState state(String user, String groupId) throws Exception {
        // The same console api command the app's pages go through, run as the given user.
        JSONObject detail = new JSONObject(TestServer.exec("api " + user + " GET /app/sdk/groups/detail?group_id=" + groupId));
        return GroupState.fromJson(groupId, GroupSteps.userId(user), detail);
    }
}
