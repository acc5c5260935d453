/*
 * Turns a raw group API response into a typed result after checking every field it keeps. fetch
 * unwraps the envelope through CompatHelper.readEnvelopeData, then branches on mode: mode 0 checks
 * a group invite summary and returns a GroupInviteQr, and every other mode checks a leave or
 * dissolve result against the expected group id and returns a RetryEntry. variant refines each
 * branch, and what value and source hold depends on which constructor was used. Any mismatch
 * throws a ProtocolException.
 */
package app.chat2;

import app.compat.CompatHelper;
import app.session.SessionTask;
import app.auth.User;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fetcher that parses a group API response.
 *
 * <p>Mode 0 parses a group invite. Any other mode parses a group lifecycle result, where
 * {@code variant == 1} means leaving the group and {@code variant == 2} means dissolving it.
 */
public final class GroupResponseParser implements Fetcher {
    // mode 0 = group invite
    // other modes = group lifecycle response
    public final int mode;
    /**
     * In mode 0, 1 takes the invite payload from the response, 3 expects a joined state and builds
     * a GroupState, and any other value uses value as the payload.
     */
    public final int variant;
    public final Object value;
    public final Object source;

    /**
     * Fixes mode at 1, the lifecycle branch, where token becomes the envelope label and
     * inviteToken the expected group id.
     */
    public GroupResponseParser(int variant, String token, String inviteToken) {
        this.mode = 1;
        this.value = token;
        this.source = inviteToken;
        this.variant = variant;
    }

    /**
     * Mode 0 expects source to be a SessionTask whose target is the signed-in User. Any other mode expects
     * value to be a String label and source the expected group id String.
     */
    public GroupResponseParser(Object token, int variant, Object inviteToken, int mode) {
        this.mode = mode;
        this.variant = variant;
        this.value = token;
        this.source = inviteToken;
    }

    @Override public Object fetch(int statusCode, String rawResponseJson) throws ProtocolException {
        switch (mode) {
            case 0: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group invite");
                // The viewer id comes from the session's signed-in user; it is only passed on when
                // variant 3 builds a GroupState.
                User ref = (User) ((SessionTask) source).target;
                String viewerId = ref.userId;
                Pattern pattern = GroupInviteQr.tokenPattern;
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group invite data must be an object");
                }
                JSONObject root = (JSONObject) data;
                JSONObject inviteGroup = CompatHelper.readObject(root, "invite_group");
                String inviteConversationId = CompatHelper.readString(inviteGroup, "conversation_id", 38, false);
                String inviteGroupId = CompatHelper.readString(inviteGroup, "group_id", 32, false);
                String name = CompatHelper.readString(inviteGroup, "name", 100, false);
                String avatar = CompatHelper.readString(inviteGroup, "avatar", 2048, true);
                int memberCount = CompatHelper.readBoundedInt(inviteGroup, "member_count", 1, 500);
                // The group id must be 1 to 32 characters from the allowed set, and the
                // conversation id must be exactly group_ plus it; for example, group id g1
                // requires conversation id group_g1.
                if (!inviteGroupId.matches("[A-Za-z0-9._-]{1,32}")
                        || !inviteConversationId.equals("group_".concat(inviteGroupId)) || name.isEmpty()) {
                    throw CompatHelper.protocolError("Group invite summary is invalid");
                }
                String membershipStatus = CompatHelper.readString(root, "membership_status", 20, false);
                boolean active = "active".equals(membershipStatus);
                boolean pending = "pending".equals(membershipStatus);
                if (!active && !pending && !"not_member".equals(membershipStatus)) {
                    throw CompatHelper.protocolError("Group invite membership status is invalid");
                }
                String joinMode = CompatHelper.readString(root, "join_mode", 16, false);
                boolean requiresApproval = "approval".equals(joinMode);
                if (!requiresApproval && !"direct".equals(joinMode)) {
                    throw CompatHelper.protocolError("Group invite join mode is invalid");
                }
                boolean canJoin = CompatHelper.readBoolean(root, "can_join");
                // A viewer who is already active or pending cannot also be offered a join.
                if ((active || pending) && canJoin) {
                    throw CompatHelper.protocolError("Group invite state is inconsistent");
                }
                // Pending membership only exists for groups in approval mode.
                if (pending && !requiresApproval) {
                    throw CompatHelper.protocolError("Pending group invite must require approval");
                }
                String payload;
                if (variant == 1) {
                    payload = CompatHelper.readString(root, "payload", 4096, false);
                } else {
                    payload = (String) value;
                }
                // For variants other than 1, a null value from the constructor lands here as a
                // missing payload.
                if (payload == null) {
                    throw CompatHelper.protocolError("Group invite payload is missing");
                }
                // parseInviteToken is called for its checks; the raw payload string, not its
                // result, goes into the GroupInviteQr.
                GroupInviteQr.parseInviteToken(payload);
                // Variant 3 only requires that changed reads as a boolean; its value does not
                // affect the result.
                if (variant == 3) {
                    CompatHelper.readBoolean(root, "changed");
                }
                // Only an active membership after a variant 3 call carries group state; a pending
                // one gets null, and not_member fails just below.
                GroupState groupState = variant == 3 && active
                        ? GroupState.fromJson(inviteGroupId, viewerId, root) : null;
                if (variant == 3 && !active && !pending) {
                    throw CompatHelper.protocolError("Joined group invite state is inconsistent");
                }
                return new GroupInviteQr(payload, inviteConversationId, name, avatar, memberCount,
                        active, pending, requiresApproval, canJoin, groupState);
            }
            default: {
                // value names the operation in envelope error messages.
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, (String) value);
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group lifecycle data must be an object");
                }
                JSONObject root = (JSONObject) data;
                // groupId here holds the response's operation field, which is compared with the
                // expected operation lower-cased: variant 1 expects leave, variant 2 expects
                // dissolve.
                String groupId = CompatHelper.readString(root, "operation", 16, false);
                String expectedOperation;
                if (variant != 1) {
                    if (variant != 2) {
                        throw null;
                    }
                    expectedOperation = "DISSOLVE";
                } else {
                    expectedOperation = "LEAVE";
                }
                if (!expectedOperation.toLowerCase(Locale.US).equals(groupId)) {
                    throw CompatHelper.protocolError("Group lifecycle operation changed");
                }
                ConversationDescription group = ConversationDescription.fromJson(CompatHelper.readObject(root, "group"));
                String expectedGroupId = (String) source;
                if (!expectedGroupId.equals(group.groupId)) {
                    throw CompatHelper.protocolError("Group lifecycle identity changed");
                }
                JSONObject membership = CompatHelper.readObject(root, "membership");
                // Leaving must end with membership left while the group stays active; dissolving
                // must end with dissolved and an inactive group.
                if (!(variant == 1 ? "left" : "dissolved").equals(CompatHelper.readString(membership, "status", 16, false))
                        || (variant == 1 && !group.isActive())
                        || (variant == 2 && group.isActive())) {
                    throw CompatHelper.protocolError("Group lifecycle final state is invalid");
                }
                JSONObject permissions = CompatHelper.readObject(root, "permissions");
                // Every listed permission must be false once the caller is out of the group or the
                // group is gone; a single true rejects the response.
                String[] names = {"send_message","rename_group","edit_announcement","edit_remark","add_member","remove_member","manage_admins","manage_mute","leave_group","dissolve_group"};
                for (String name : names) {
                    if (CompatHelper.readBoolean(permissions, name)) {
                        throw CompatHelper.protocolError("Inactive group permissions must be false");
                    }
                }
                String conversationId = CompatHelper.readString(membership, "conversation_id", 255, false);
                // The conversation id must be group_ plus the expected id, the same rule the
                // invite branch applies.
                if (!("group_" + expectedGroupId).equals(conversationId)) {
                    throw CompatHelper.protocolError("Group lifecycle conversation identity changed");
                }
                // updated_at serves as the membership version carried into the RetryEntry.
                long membershipVersion = CompatHelper.readNonNegativeLong(membership, "updated_at");
                if (membershipVersion < 0) {
                    throw CompatHelper.protocolError("Group lifecycle membership version is invalid");
                }
                // Both event ids must be present and within 128 characters, but neither is kept.
                CompatHelper.readString(root, "event_id", 128, false);
                CompatHelper.readString(root, "group_event_id", 128, false);
                // variant tells the RetryEntry whether this was a leave (1) or a dissolve (2).
                return new RetryEntry(variant, conversationId, membershipVersion, group);
            }
        }
    }
}
