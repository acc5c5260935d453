/*
 * Turns a response code and body into a typed result, with the branch picked by the type value
 * fixed at construction. Each branch first unwraps the payload through
 * CompatHelper.readEnvelopeData with a label naming the endpoint. It then checks the payload's
 * shape, sizes and value sets, and raises a ProtocolException, mostly via
 * CompatHelper.protocolError, on the first violation. Types 19 and 21 parse pages capped at 50
 * rows with duplicate checks, types 20 and 22 hand off to parsers, and type 23 validates a report.
 * Any other type value falls through to the home sync snapshot.
 */
package app.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import app.chat2.AuthToken;
import app.chat2.ConversationBatch;
import app.chat2.Conversation;
import app.chat2.ConversationProfile;
import app.chat2.DirectoryPage;
import app.chat2.ErrorCode;
import app.chat2.Fetcher;
import app.chat2.GroupMembership;
import app.chat2.HomeSnapshot;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;

import app.compat.CompatHelper;

import org.json.JSONArray;
import org.json.JSONObject;

// One class serving several callbacks; the type picks which conversion runs.
public final class MultiTypeHandler
implements Fetcher {
    /**
     * Chooses the conversion in fetch; values 19 to 23 have their own branches, and every other
     * value, including 0 or negatives, parses a home snapshot.
     */
    public final int type;

    public MultiTypeHandler(int type) {
        this.type = type;
    }

    @Override
    public Object fetch(int code, String body) throws ProtocolException {
        switch (this.type) {
            case 19: {
                Object data = CompatHelper.readEnvelopeData(code, body, "conversation page");
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Conversation page data must be an object");
                }
                JSONObject page = (JSONObject)data;
                JSONArray items = CompatHelper.readArray(page, "items");
                // The 50-row cap is checked before anything is parsed or allocated, so a page of
                // 51 items fails at once.
                if (items.length() > 50) {
                    throw CompatHelper.protocolError("Conversation page returned too many items");
                }
                int length = items.length();
                ArrayList<Conversation> conversations = new ArrayList<>(length);
                // Holds each conversationId seen so far; add returns false on a repeat, which
                // rejects the page.
                HashSet<Object> ids = new HashSet<>();
                Conversation previous = null;
                int index = 0;
                while (index < items.length()) {
                    Object item = items.opt(index);
                    if (!(item instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Conversation page items must be objects");
                    }
                    Conversation conversation = Conversation.fromJson((JSONObject)item);
                    // Every row must have state 1 and a non-null lastMessage; one such row fails
                    // the whole page rather than being skipped.
                    if (conversation.state != 1 || conversation.lastMessage == null) {
                        throw CompatHelper.protocolError("Sync returned a hidden or empty conversation");
                    }
                    if (!ids.add(conversation.conversationId)) {
                        throw CompatHelper.protocolError("Conversation page contains duplicate ids");
                    }
                    // previous is the last accepted row, so validateSyncOrder compares each
                    // adjacent pair; the first row has no predecessor and is not checked.
                    if (previous != null) {
                        Conversation.validateSyncOrder(previous, conversation);
                    }
                    conversations.add(conversation);
                    index++;
                    previous = conversation;
                }
                boolean hasMore = CompatHelper.readBoolean(page, "has_more");
                // The cursor may come back null, as the checks below assume, and is limited to
                // 4096 characters.
                String cursor = CompatHelper.readValidatedString(page, "next_cursor", 4096, true);
                // hasMore needs a non-empty cursor; for example, has_more true with next_cursor ""
                // is rejected here.
                if (hasMore && (cursor == null || cursor.isEmpty())) {
                    throw CompatHelper.protocolError("Conversation page cursor is missing");
                }
                // On the last page the cursor must be null, so even an empty string is refused.
                if (!hasMore && cursor != null) {
                    throw CompatHelper.protocolError("Conversation page terminal cursor must be null");
                }
                // A page that claims more results but holds zero rows is rejected, even with a
                // valid cursor.
                if (hasMore && conversations.isEmpty()) {
                    throw CompatHelper.protocolError("Conversation page cannot continue after an empty page");
                }
                return new ConversationBatch(conversations, cursor, hasMore);
            }
            case 20: {
                // The friend directory payload goes unchecked to DirectoryPage.parse, which does
                // all its validation.
                return DirectoryPage.parse(CompatHelper.readEnvelopeData(code, body, "friend directory"));
            }
            case 21: {
                Object data = CompatHelper.readEnvelopeData(code, body, "group directory");
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Directory page data must be an object");
                }
                JSONObject page = (JSONObject)data;
                JSONArray items = CompatHelper.readArray(page, "items");
                if (items.length() > 50) {
                    throw CompatHelper.protocolError("Directory page returned too many items");
                }
                int length = items.length();
                ArrayList<GroupMembership> groups = new ArrayList<>(length);
                HashSet<String> groupIds = new HashSet<>();
                for (int index = 0; index < items.length(); index++) {
                    Object item = items.opt(index);
                    if (!(item instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Group rows must be objects");
                    }
                    JSONObject row = (JSONObject)item;
                    String roleName = CompatHelper.readString(row, "role", 8, false);
                    MemberRole role;
                    try {
                        // Upper-casing with Locale.US gives the same result on any device locale.
                        // An unknown name makes valueOf throw, and that error is rewrapped as a
                        // PROTOCOL_ERROR ProtocolException that keeps the cause.
                        role = MemberRole.valueOf(roleName.toUpperCase(Locale.US));
                    }
                    catch (IllegalArgumentException e) {
                        ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
                        throw new ProtocolException(errorCode, "Invalid group role", e, 0);
                    }
                    String conversationId = CompatHelper.readString(row, "conversation_id", 255, false);
                    String groupId = CompatHelper.readString(row, "group_id", 32, false);
                    String name = CompatHelper.readString(row, "name", 100, true);
                    String avatar = CompatHelper.readString(row, "avatar", 1024, true);
                    // A group must report at least one member; zero or negative counts fail.
                    int memberCount = CompatHelper.readIntInRange(row, "member_count", 1, Integer.MAX_VALUE);
                    String remark = CompatHelper.readString(row, "remark", 80, true);
                    String displayName = CompatHelper.readString(row, "display_name", 100, false);
                    boolean allMuted = CompatHelper.readBoolean(row, "all_muted");
                    long timestamp = GroupMembership.parseSendForbiddenUntil(row);
                    long joinedAt = CompatHelper.readNonNegativeLong(row, "joined_at");
                    long updatedAt = CompatHelper.readNonNegativeLong(row, "updated_at");
                    // The two arguments after the forbidden-until timestamp are fixed to 0L and
                    // false rather than read from the row.
                    GroupMembership membership = new GroupMembership(conversationId, groupId, name, avatar, memberCount, remark, displayName, role, allMuted, timestamp, 0L, false, joinedAt, updatedAt);
                    // The duplicate check runs after the whole row is parsed and keys on groupId
                    // only, so two rows sharing a conversationId but not a groupId both pass.
                    if (!groupIds.add(groupId)) {
                        throw CompatHelper.protocolError("Group page contains duplicate groups");
                    }
                    groups.add(membership);
                }
                // The raw ArrayList cast lets the GroupMembership list pass where the parameter
                // type differs; the second collection is always empty here.
                return DirectoryPage.create(page, (ArrayList) groups, Collections.emptyList());
            }
            case 22: {
                Object data = CompatHelper.readEnvelopeData(code, body, "user profile");
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("User profile data must be an object");
                }
                JSONObject profile = (JSONObject)data;
                // The profile is parsed together with its conversation_id, allowed here up to 512
                // characters.
                return ConversationProfile.parse(profile, CompatHelper.readString(profile, "conversation_id", 512, false));
            }
            case 23: {
                Object data = CompatHelper.readEnvelopeData(code, body, "user report");
                if (!(data instanceof JSONObject)) {
                    throw CompatHelper.protocolError("User report data must be an object");
                }
                JSONObject report = (JSONObject)data;
                String requestId = CompatHelper.readString(report, "request_id", 64, false);
                // The id must be one or more characters from letters, digits, dot, underscore,
                // colon and hyphen; an id with a space fails.
                if (!requestId.matches("[A-Za-z0-9._:-]+")) {
                    throw CompatHelper.protocolError("User report request id is invalid");
                }
                String status = CompatHelper.readString(report, "status", 16, false);
                // Only the three listed statuses are accepted; comparison is case-sensitive, so
                // "Pending" fails.
                if (!"pending".equals(status) && !"reviewed".equals(status) && !"closed".equals(status)) {
                    throw CompatHelper.protocolError("User report status is invalid");
                }
                // created_at and created are read only to validate them; their values are
                // discarded, and the result carries just the request id.
                CompatHelper.readNonNegativeLong(report, "created_at");
                CompatHelper.readBoolean(report, "created");
                return new AuthToken(requestId);
            }
        }
        // Reached for any type without a case above; 50 is passed to HomeSnapshot.fromJson with
        // the home sync payload.
        return HomeSnapshot.fromJson(50, CompatHelper.readEnvelopeData(code, body, "home sync"));
    }
}
