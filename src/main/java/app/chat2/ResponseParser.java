/*
 * Turns one HTTP status and body into a validated result object for a Fetcher caller, choosing the
 * response format by kind. Every branch first unwraps the envelope through
 * CompatHelper.readEnvelopeData and demands an object. It then checks that identifiers echo
 * argument, that counts stay within limits and that user ids are unique. The first rule that fails
 * throws ProtocolException, so callers receive either a complete result or an error, never partial
 * data. The kind 0 branch also builds a ProgressCallback holding call credentials, and the default
 * branch reduces checked invitation rows to EmptyMarker entries.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.compat.CompatHelper;

/**
 * Does one of several jobs chosen by {@code kind}: scoring encoders for a MIME type, or parsing
 * a call, group member page, unified search, group create or group invitation response that
 * must match {@code argument}.
 */
public final class ResponseParser implements Fetcher {
    /**
     * Selects the branch in fetch: 0 for a call, 1 for a group member page, 2 for unified search,
     * 3 for group create, and any other value for group invitations.
     */
    public final int kind;
    /**
     * In kind 0 this is passed to readEnvelopeData where the other branches pass a fixed label. In
     * the remaining branches it is the group id, query or request id that the response must echo
     * exactly.
     */
    public final String argument;

    /**
     * The second parameter becomes kind and the first becomes argument.
     */
    public ResponseParser(String mimeType, int index) {
        kind = index;
        argument = mimeType;
    }

    @Override
    public Object fetch(int status, String body) throws ProtocolException {
        switch (kind) {
            case 0: {
                Object value = CompatHelper.readEnvelopeData(status, body, argument);
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Call response data must be an object");
                }
                JSONObject data = (JSONObject) value;
                DirectCall call = DirectCall.fromJson(CompatHelper.readObject(data, "call"));
                JSONObject control = CompatHelper.readObject(data, "control");
                long serverTime = CompatHelper.readNonNegativeLong(control, "server_time");
                long pulse = CompatHelper.readNonNegativeLong(control, "pulse_interval_ms");
                long heartbeat = CompatHelper.readNonNegativeLong(control, "heartbeat_interval_ms");
                // Server time must be positive, pulse must lie in 1000..30000 ms and heartbeat in
                // 1000..60000 ms. For example, a pulse of 500 or a heartbeat of 90000 fails.
                if (serverTime <= 0L || pulse < 1_000L || pulse > 30_000L
                        || heartbeat < 1_000L || heartbeat > 60_000L) {
                    throw CompatHelper.protocolError("Call control timing is invalid");
                }
                // Credentials are optional: an object yields a credentials holder, an absent key
                // or JSON null yields null, and any other type, such as a string, is rejected.
                Object raw = data.opt("trtc");
                ProgressCallback credentials;
                if (raw instanceof JSONObject) {
                    JSONObject trtc = (JSONObject) raw;
                    int appId = CompatHelper.readIntInRange(
                            trtc,
                            "sdk_app_id",
                            1,
                            Integer.MAX_VALUE
                    );
                    // Room id is capped at 2,000,000,000, below the int maximum, while the app id
                    // may be any positive int.
                    int roomId = CompatHelper.readIntInRange(trtc, "room_id", 1, 2_000_000_000);
                    String userId = CompatHelper.readString(trtc, "user_id", 32, false);
                    String userSig = CompatHelper.readString(trtc, "user_sig", 4096, false);
                    String privateMapKey = CompatHelper.readValidatedString(
                            trtc,
                            "private_map_key",
                            4096,
                            false
                    );
                    // Expiry must be positive; a value of zero is rejected.
                    long expiresAt = CompatHelper.readNonNegativeLong(trtc, "expires_at");
                    if (expiresAt <= 0L) {
                        throw CompatHelper.protocolError("TRTC credential expiry is invalid");
                    }
                    // Uses the credential constructor of ProgressCallback, tagged with the parsed
                    // call's id.
                    credentials = new ProgressCallback(
                            call.id,
                            appId,
                            roomId,
                            userId,
                            userSig,
                            privateMapKey
                    );
                } else if (raw == null || raw == JSONObject.NULL) {
                    credentials = null;
                } else {
                    throw CompatHelper.protocolError("TRTC credentials must be an object or null");
                }
                return new CallSnapshot(
                        call,
                        serverTime,
                        pulse,
                        heartbeat,
                        credentials
                );
            }
            case 1: {
                Object value = CompatHelper.readEnvelopeData(status, body, "group members");
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Directory page data must be an object");
                }
                JSONObject data = (JSONObject) value;
                // The page must belong to the requested group, so a response for a different group
                // id fails instead of being merged.
                String groupId = CompatHelper.readString(data, "group_id", 32, false);
                if (!argument.equals(groupId)) {
                    throw CompatHelper.protocolError("Group member page identity changed");
                }
                JSONArray items = CompatHelper.readArray(data, "items");
                // A page holds at most 50 rows, so 51 rows fail before any row is parsed.
                if (items.length() > 50) {
                    throw CompatHelper.protocolError("Directory page returned too many items");
                }
                List<GroupMember> members = new ArrayList<>(items.length());
                Set<String> userIds = new HashSet<>();
                for (int index = 0; index < items.length(); index++) {
                    Object member = items.opt(index);
                    if (!(member instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Group member rows must be objects");
                    }
                    GroupMember parsed = GroupMember.fromJson((JSONObject) member);
                    // HashSet.add returns false on the second occurrence of a user id, which
                    // rejects duplicates within one page.
                    if (!userIds.add(parsed.user.userId)) {
                        throw CompatHelper.protocolError("Group member page contains duplicate users");
                    }
                    members.add(parsed);
                }
                // DirectoryPage.create reads its remaining fields from data, and the third list is
                // always empty in this branch.
                return DirectoryPage.create(
                        data,
                        (ArrayList) members,
                        Collections.emptyList()
                );
            }
            case 2: {
                Object value = CompatHelper.readEnvelopeData(status, body, "unified search");
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Unified search data must be an object");
                }
                JSONObject data = (JSONObject) value;
                // The query is capped at 80 characters and must equal the requested query exactly,
                // so a response to any other query is rejected.
                String query = CompatHelper.readString(data, "query", 80, false);
                if (!argument.equals(query)) {
                    throw CompatHelper.protocolError(
                            "Unified search response query does not match the request"
                    );
                }
                // Each section supplies both the item list and the hasMore flag passed into the
                // result below.
                SearchSection conversations = SearchResults.readSection(
                        data,
                        "conversations",
                        1
                );
                SearchSection friends = SearchResults.readSection(
                        data,
                        "friends",
                        2
                );
                SearchSection groups = SearchResults.readSection(
                        data,
                        "groups",
                        3
                );
                SearchSection messages = SearchResults.readSection(
                        data,
                        "messages",
                        4
                );
                // Conversations, friends and groups share one key set; messages get their own.
                Set<String> itemKeys = new LinkedHashSet<>();
                // The item lists go into SearchResults as readSection returned them, in the same
                // order.
                ArrayList conversationItems = (ArrayList) conversations.items;
                for (SyncRequestKey item : (ArrayList<SyncRequestKey>) conversationItems) {
                    SearchResults.collectItems(item, itemKeys);
                }
                ArrayList friendItems = (ArrayList) friends.items;
                for (SyncRequestKey item : (ArrayList<SyncRequestKey>) friendItems) {
                    SearchResults.collectItems(item, itemKeys);
                }
                ArrayList groupItems = (ArrayList) groups.items;
                for (SyncRequestKey item : (ArrayList<SyncRequestKey>) groupItems) {
                    SearchResults.collectItems(item, itemKeys);
                }
                Set<String> messageIds = new LinkedHashSet<>();
                ArrayList messageItems = (ArrayList) messages.items;
                for (SyncRequestKey item : (ArrayList<SyncRequestKey>) messageItems) {
                    SearchResults.collectItems(item, messageIds);
                }
                // The hasMore flags follow section order: conversations, friends, groups, then
                // messages.
                return new SearchResults(
                        query,
                        conversationItems,
                        friendItems,
                        groupItems,
                        messageItems,
                        conversations.hasMore,
                        friends.hasMore,
                        groups.hasMore,
                        messages.hasMore
                );
            }
            case 3: {
                Object value = CompatHelper.readEnvelopeData(status, body, "group create");
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Group create data must be an object");
                }
                JSONObject data = (JSONObject) value;
                // The request id, up to 64 characters, must equal argument.
                String requestId = CompatHelper.readString(data, "request_id", 64, false);
                if (!argument.equals(requestId)) {
                    throw CompatHelper.protocolError("Group create request id changed");
                }
                // created and event_id must agree: created=true needs a non-null event id and
                // created=false needs none. For example, created=false with an event id fails.
                boolean created = CompatHelper.readBoolean(data, "created");
                boolean hasEventId = CompatHelper.readValidatedString(
                        data,
                        "event_id",
                        128,
                        false
                ) != null;
                if (created != hasEventId) {
                    throw CompatHelper.protocolError("Group create event id is inconsistent");
                }
                // The membership is read from the top-level data and the conversation from its
                // nested object. Both must name the same conversation, and the group id must equal
                // the conversation's target id.
                GroupMembership group = GroupMembership.fromJson(data);
                Conversation conversation = Conversation.fromJson(
                        CompatHelper.readObject(data, "conversation")
                );
                if (!group.conversationId.equals(conversation.conversationId)
                        || !group.groupId.equals(conversation.targetId)) {
                    throw CompatHelper.protocolError("Group create identities do not agree");
                }
                return new StateHolder(
                        group,
                        conversation
                );
            }
            default: {
                Object value = CompatHelper.readEnvelopeData(status, body, "group invitations");
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError(
                            "Group invitation result must be an object"
                    );
                }
                JSONObject data = (JSONObject) value;
                String eventId = CompatHelper.readValidatedString(data, "event_id", 128, false);
                // created_count ranges from 0 to 499, and invitations plus skipped rows together
                // may hold at most 499 entries.
                int createdCount = CompatHelper.readIntInRange(data, "created_count", 0, 499);
                JSONArray rows = CompatHelper.readArray(data, "invitations");
                JSONArray skipped = CompatHelper.readArray(data, "skipped");
                if (rows.length() + skipped.length() > 499) {
                    throw CompatHelper.protocolError(
                            "Group invitation result exceeds the batch limit"
                    );
                }
                Set<String> userIds = new HashSet<>();
                ArrayList<Object> records = new ArrayList<>();
                ArrayList<Object> skippedResults = new ArrayList<>();
                int createdRows = 0;
                for (int index = 0; index < rows.length(); index++) {
                    Object row = rows.opt(index);
                    if (!(row instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Group invitation row must be an object");
                    }
                    JSONObject result = (JSONObject) row;
                    boolean created = CompatHelper.readBoolean(result, "created");
                    SocialNotice notice = SocialNotice.parse(
                            CompatHelper.readObject(result, "item")
                    );
                    // Each row must be an invitation with direction 2 for the requested group,
                    // with a subject whose user id is new to the userIds set shared by the whole
                    // result.
                    if (!notice.isInvitation()
                            || notice.direction != 2
                            || notice.group == null
                            || !argument.equals(notice.group.groupId)
                            || notice.subject == null
                            || !userIds.add(notice.subject.userId)) {
                        throw CompatHelper.protocolError("Group invitation row is inconsistent");
                    }
                    if (created) {
                        createdRows++;
                    }
                    // Each accepted row adds one EmptyMarker, so the size of records equals the
                    // number of invitation rows.
                    records.add(new EmptyMarker());
                }
                for (int index = 0; index < skipped.length(); index++) {
                    Object row = skipped.opt(index);
                    if (!(row instanceof JSONObject)) {
                        throw CompatHelper.protocolError(
                                "Skipped group invitation must be an object"
                        );
                    }
                    JSONObject result = (JSONObject) row;
                    // The skipped user id is capped at 64 characters and checked by
                    // ConversationProfile.
                    String userId = CompatHelper.readString(result, "user_id", 64, false);
                    ConversationProfile.validateUserId(userId);
                    String reason = CompatHelper.readString(result, "reason", 32, false);
                    // Only the three listed reasons are accepted; any other reason text fails.
                    if (!"unavailable".equals(reason)
                            && !"already_member".equals(reason)
                            && !"already_pending".equals(reason)) {
                        throw CompatHelper.protocolError("Unknown skipped group invitation reason");
                    }
                    // This uses the same set as the invitation rows, so a user listed as both
                    // invited and skipped is rejected.
                    if (!userIds.add(userId)) {
                        throw CompatHelper.protocolError(
                                "Group invitation result contains duplicate users"
                        );
                    }
                    skippedResults.add(new EmptyMarker());
                }
                // The created flags must add up to created_count, and event_id is present exactly
                // when that count is nonzero. For example, two created rows with created_count 2
                // and an event id pass, while created_count 0 with an event id fails.
                if (createdRows != createdCount
                        || (createdCount == 0) != (eventId == null)) {
                    throw CompatHelper.protocolError("Group invitation result is inconsistent");
                }
                // Both lists keep the order of the input arrays.
                return new ResultPair(
                        records,
                        skippedResults
                );
            }
        }
    }
}
