/*
 * Parses and checks the server's reply to a group member add or remove request. fetch unwraps the
 * response envelope and confirms that the reported operation matches the requested one. It then
 * bounds each list and rejects any user that appears twice across added, removed and skipped. It
 * also checks that the changed flag agrees with the lists. Every failed check throws a
 * ProtocolException. On success, the lists and the group state read from the same payload are
 * returned together as a ConversationSnapshot.
 */
package app.chat2;

import app.auth.User;
import app.compat.CompatHelper;
import app.session.SessionTask;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupMemberResponseParser implements Fetcher {
    public final String groupId;
    public final String conversationId;
    public final SessionTask sessionRef;
    /**
     * Expected operation code that the parsed reply must equal: 1 for add, 2 for remove.
     */
    public final int operationType;

    public GroupMemberResponseParser(String groupId, String conversationId, SessionTask sessionRef, int operationType) {
        this.groupId = groupId;
        this.conversationId = conversationId;
        this.sessionRef = sessionRef;
        this.operationType = operationType;
    }

    @Override
    public final Object fetch(int responseCode, String body) throws ProtocolException {
        Object data = CompatHelper.readEnvelopeData(responseCode, body, groupId);
        // The viewer id comes from the session's User target and is passed on to
        // GroupState.fromJson at the end.
        String viewerId = ((User) sessionRef.target).userId;
        if (!(data instanceof JSONObject)) {
            throw CompatHelper.protocolError("Group member result must be an object");
        }
        JSONObject payload = (JSONObject) data;
        String operation = CompatHelper.readString(payload, "operation", 8, false);
        // 1 = add, 2 = remove, 0 = anything else
        int parsedOperation = "add".equals(operation) ? 1 :
                "remove".equals(operation) ? 2 : 0;
        // For example, a request built with operationType 1 whose reply says "remove" parses to 2
        // and is rejected. A missing or unknown operation parses to 0 and matches only
        // operationType 0.
        if (parsedOperation != operationType) {
            throw CompatHelper.protocolError("Group member operation changed");
        }
        boolean changed = CompatHelper.readBoolean(payload, "changed");
        CompatHelper.readValidatedString(payload, "event_id", 128, false);
        JSONArray added = CompatHelper.readArray(payload, "added");
        JSONArray removed = CompatHelper.readArray(payload, "removed");
        JSONArray skipped = CompatHelper.readArray(payload, "skipped");
        // Each list may hold at most 499 entries; 500 in any one of them fails the whole reply.
        if (added.length() > 499 || removed.length() > 499 || skipped.length() > 499) {
            throw CompatHelper.protocolError("Group member result exceeds the batch limit");
        }
        ArrayList<GroupMember> addedMembers = new ArrayList<GroupMember>();
        ArrayList<String> removedMemberIds = new ArrayList<String>();
        ArrayList<EmptyMarker> skippedMarkers = new ArrayList<EmptyMarker>();
        // One set is shared by all three loops, so a user id may appear only once across added,
        // removed and skipped. For example, a user both added and skipped fails.
        HashSet<String> seenUserIds = new HashSet<String>();
        for (int i = 0; i < added.length(); i++) {
            Object member = added.opt(i);
            if (!(member instanceof JSONObject)) {
                throw CompatHelper.protocolError("Added group member must be an object");
            }
            GroupMember addedMember = GroupMember.fromJson((JSONObject) member);
            if (!seenUserIds.add(addedMember.user.userId)) {
                throw CompatHelper.protocolError("Group member result contains duplicate users");
            }
            addedMembers.add(addedMember);
        }
        for (int i = 0; i < removed.length(); i++) {
            Object memberId = removed.opt(i);
            if (!(memberId instanceof String)) {
                throw CompatHelper.protocolError("Removed group member id must be text");
            }
            String userId = (String) memberId;
            ConversationProfile.validateUserId(userId);
            if (!seenUserIds.add(userId)) {
                throw CompatHelper.protocolError("Group member result contains duplicate users");
            }
            removedMemberIds.add(userId);
        }
        for (int i = 0; i < skipped.length(); i++) {
            Object skippedValue = skipped.opt(i);
            if (!(skippedValue instanceof JSONObject)) {
                throw CompatHelper.protocolError("Skipped group member must be an object");
            }
            JSONObject skippedMember = (JSONObject) skippedValue;
            String userId = CompatHelper.readString(skippedMember, "user_id", 64, false);
            ConversationProfile.validateUserId(userId);
            String reason = CompatHelper.readString(skippedMember, "reason", 32, false);
            if (!"already_member".equals(reason) && !"not_member".equals(reason) &&
                    !"not_allowed".equals(reason) && !"unavailable".equals(reason)) {
                throw CompatHelper.protocolError("Unknown skipped group member reason");
            }
            if (!seenUserIds.add(userId)) {
                throw CompatHelper.protocolError("Group member result contains duplicate users");
            }
            // Only the count of skipped entries is kept; their ids and reasons are checked and
            // then dropped.
            skippedMarkers.add(new EmptyMarker());
        }
        // An add reply may not remove anyone, and a remove reply may not add anyone. changed must
        // be true exactly when added or removed is non-empty. For example, changed true with both
        // lists empty fails, and so does changed false with one added member.
        boolean consistent = !(parsedOperation == 1 && !removedMemberIds.isEmpty()) &&
                !(parsedOperation == 2 && !addedMembers.isEmpty()) &&
                changed == (!addedMembers.isEmpty() || !removedMemberIds.isEmpty());
        if (!consistent) {
            throw CompatHelper.protocolError("Group member result is inconsistent");
        }
        GroupState groupState = GroupState.fromJson(conversationId, viewerId, payload);
        return new ConversationSnapshot(changed, addedMembers, removedMemberIds, skippedMarkers, groupState);
    }
}
