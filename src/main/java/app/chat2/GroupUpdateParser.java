/*
 * Checks the response to a group mutation and rebuilds the group's state as the signed-in user
 * sees it. fetch unwraps the envelope with a label naming the operation, so envelope errors say
 * which mutation failed. It then builds a GroupState with the viewer id taken from session. Kinds
 * 1 and 3 also require their changed flag to agree with the detail the response reports, and
 * return that detail alongside the group state.
 */
package app.chat2;

import app.compat.CompatHelper;
import app.session.SessionTask;
import app.auth.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetcher that parses a group-mutation response.
 *
 * <p>Five distinct behaviors are selected by {@code kind}:
 * <ul>
 *   <li>kind 0 — group profile: returns a {@code GroupState}.</li>
 *   <li>kind 1 — member mute update: returns a {@code MemberEntry}.</li>
 *   <li>kind 2 — all-muted update: returns a {@code GroupState}.</li>
 *   <li>kind 3 — administrator change: validates promoted, demoted and skipped rows and
 *       returns an {@code AdministratorResult}.</li>
 *   <li>other kinds — join-approval update: returns a {@code GroupState}.</li>
 * </ul>
 */
public final class GroupUpdateParser implements Fetcher {
    public final int kind;
    public final String groupId;
    public final SessionTask session;

    /**
     * In every kind, session.target is the signed-in User; its userId is passed to
     * GroupState.fromJson as the viewer.
     */
    public GroupUpdateParser(String groupId, SessionTask requestPayload, int kind) {
        this.kind = kind;
        this.groupId = groupId;
        this.session = requestPayload;
    }

    @Override
    public final Object fetch(int statusCode, String rawResponseJson) throws ProtocolException {
        switch (kind) {
            case 0: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group profile");
                User ref = (User) session.target;
                String viewerId = ref.userId;
                // Kinds 0, 2 and the default differ only in the envelope label;
                // GroupState.fromJson does every check for them.
                return GroupState.fromJson(groupId, viewerId, data);
            } case 1: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group member mute update");
                User ref = (User) session.target;
                String viewerId = ref.userId;
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group member mute result must be an object");
                }
                JSONObject root = (JSONObject) data;
                boolean changed = CompatHelper.readBoolean(root, "changed");
                CompatHelper.readValidatedString(root, "event_id", 128, false);
                // member may be absent, JSON null, or an object; any other type is rejected.
                Object memberValue = root.opt("member");
                GroupMember member;
                if (memberValue instanceof JSONObject) {
                    member = GroupMember.fromJson((JSONObject) memberValue);
                } else if (memberValue == null || memberValue == JSONObject.NULL) {
                    member = null;
                } else {
                    throw CompatHelper.protocolError("Group member mute result member is invalid");
                }
                // changed true requires a member and false requires none; for example, changed
                // false with a member object throws.
                if (changed != (member != null)) {
                    throw CompatHelper.protocolError("Group member mute result is inconsistent");
                }
                // The group state is parsed from the same root object that held member.
                return new MemberEntry(member, GroupState.fromJson(
                        groupId, viewerId, root));
            } case 2: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group all-muted update");
                User ref = (User) session.target;
                String viewerId = ref.userId;
                return GroupState.fromJson(groupId, viewerId, data);
            } case 3: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group administrator change");
                User ref = (User) session.target;
                String viewerId = ref.userId;
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group administrator result must be an object");
                }
                JSONObject root = (JSONObject) data;
                boolean changed = CompatHelper.readBoolean(root, "changed");
                CompatHelper.readValidatedString(root, "event_id", 128, false);
                JSONArray promotedArray = CompatHelper.readArray(root, "promoted");
                JSONArray demotedArray = CompatHelper.readArray(root, "demoted");
                JSONArray skippedArray = CompatHelper.readArray(root, "skipped");
                // The three lists share a cap of 499 rows; for example, 300 promoted plus 200
                // demoted is 500 and throws.
                int total = promotedArray.length() + demotedArray.length() + skippedArray.length();
                if (total > 499) {
                    throw CompatHelper.protocolError("Group administrator result exceeds the batch limit");
                }
                // ids is passed to both parseMembers calls and then checked by the skipped loop,
                // so skipped rows are tested against whatever those calls recorded.
                java.util.HashSet<String> ids = new java.util.HashSet<>();
                java.util.ArrayList<GroupMember> promoted = AdministratorResult.parseMembers(promotedArray, MemberRole.ADMIN, ids);
                java.util.ArrayList<GroupMember> demoted = AdministratorResult.parseMembers(demotedArray, MemberRole.MEMBER, ids);
                java.util.ArrayList<EmptyMarker> skipped = new java.util.ArrayList<>();
                for (int i = 0; i < skippedArray.length(); i++) {
                    Object skippedValue = skippedArray.opt(i);
                    if (!(skippedValue instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Skipped administrator row must be an object");
                    }
                    JSONObject skippedRow = (JSONObject) skippedValue;
                    String userId = CompatHelper.readString(skippedRow, "user_id", 64, false);
                    ConversationProfile.validateUserId(userId);
                    String reason = CompatHelper.readString(skippedRow, "reason", 32, false);
                    // Only these five reasons are accepted; any other reason from the server fails
                    // the whole result.
                    if (!"already_admin".equals(reason) && !"already_member".equals(reason)
                            && !"not_member".equals(reason) && !"not_allowed".equals(reason)
                            && !"unavailable".equals(reason)) {
                        throw CompatHelper.protocolError("Unknown skipped administrator reason");
                    }
                    if (!ids.add(userId)) {
                        throw CompatHelper.protocolError("Administrator result contains duplicate users");
                    }
                    // Skipped rows keep no detail; only their count survives as EmptyMarker
                    // entries.
                    skipped.add(EmptyMarker.INSTANCE);
                }
                // changed must be true exactly when someone was promoted or demoted; skipped rows
                // alone count as no change.
                if (changed != (!promoted.isEmpty() || !demoted.isEmpty())) {
                    throw CompatHelper.protocolError("Group administrator result is inconsistent");
                }
                GroupState group = GroupState.fromJson(groupId, viewerId, root);
                return new AdministratorResult(promoted, demoted, skipped, group);
            } default: {
                Object data = CompatHelper.readEnvelopeData(statusCode, rawResponseJson, "group join-approval update");
                User ref = (User) session.target;
                String viewerId = ref.userId;
                return GroupState.fromJson(groupId, viewerId, data);
            }
        }
    }
}
