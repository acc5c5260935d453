/*
 * Models a friend request, group join request or group invitation, and builds one from a JSON
 * payload. parse maps the type, direction and status strings to int constants, then checks fields
 * against each other: group against type, timestamps against status, subject against type, and
 * permissions against direction and status. It throws a protocol error at the first mismatch. The
 * accessors derive display values from the parsed fields.
 */
package app.chat2;

import app.compat.CompatHelper;
import org.json.JSONObject;

public final class SocialNotice {
    public static final int TYPE_FRIEND_REQUEST = 1;
    public static final int TYPE_GROUP_JOIN_REQUEST = 2;
    public static final int TYPE_GROUP_INVITATION = 3;
    public static final int DIRECTION_RECEIVED = 1;
    public static final int DIRECTION_SENT = 2;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_REJECTED = 3;
    public static final int STATUS_EXPIRED = 4;
    public static final int STATUS_REVOKED = 5;

    public final String noticeId;
    public final int type;
    public final int direction;
    public final int status;
    public final String message;
    public final String source;
    public final long createdAt;
    public final long updatedAt;
    public final UserProfile actor;
    public final UserProfile recipient;
    public final UserProfile subject;
    public final ConversationDescription group;
    public final boolean canAccept;

    public SocialNotice(
            String noticeId, int type, int direction, int status,
            String message, String source, long createdAt, long updatedAt,
            UserProfile actor, UserProfile recipient, UserProfile subject,
            ConversationDescription group, boolean canAccept) {
        this.noticeId = noticeId;
        this.type = type;
        this.direction = direction;
        this.status = status;
        this.message = message;
        this.source = source;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.actor = actor;
        this.recipient = recipient;
        this.subject = subject;
        this.group = group;
        this.canAccept = canAccept;
    }

    public static SocialNotice parse(JSONObject payload) throws ProtocolException {
        int type;
        // Read with a limit of 32. Any value other than the three known names is rejected.
        String typeValue = CompatHelper.readString(payload, "type", 32, false);
        if ("friend_request".equals(typeValue)) {
            type = TYPE_FRIEND_REQUEST;
        } else if ("group_join_request".equals(typeValue)) {
            type = TYPE_GROUP_JOIN_REQUEST;
        } else if ("group_invitation".equals(typeValue)) {
            type = TYPE_GROUP_INVITATION;
        } else {
            throw CompatHelper.protocolError("Notice type is unsupported");
        }
        Object rawGroup = payload.opt("group");
        ConversationDescription group;
        if (type == TYPE_FRIEND_REQUEST) {
            // A friend request needs the "group" key to be present and set to JSON null. A missing
            // key, or any non-null value, fails.
            if (!payload.has("group") || (rawGroup != null && rawGroup != JSONObject.NULL)) {
                throw CompatHelper.protocolError("Friend request group must be null");
            }
            group = null;
        } else {
            // Join requests and invitations need an object; JSON null or any other type fails.
            if (!(rawGroup instanceof JSONObject)) {
                throw CompatHelper.protocolError("Group request must include its group");
            }
            group = ConversationDescription.fromJson((JSONObject) rawGroup);
        }
        int direction;
        String directionValue = CompatHelper.readString(payload, "direction", 16, false);
        if ("received".equals(directionValue)) {
            direction = DIRECTION_RECEIVED;
        } else if ("sent".equals(directionValue)) {
            direction = DIRECTION_SENT;
        } else {
            throw CompatHelper.protocolError("Friend request direction is invalid");
        }
        int status;
        switch (CompatHelper.readString(payload, "status", 16, false)) {
            case "pending":
                status = STATUS_PENDING;
                break;
            case "accepted":
                status = STATUS_ACCEPTED;
                break;
            case "rejected":
                status = STATUS_REJECTED;
                break;
            case "expired":
                status = STATUS_EXPIRED;
                break;
            case "revoked":
                status = STATUS_REVOKED;
                break;
            default:
                throw CompatHelper.protocolError("Friend request status is invalid");
        }
        Object rawMessage = payload.opt("message");
        // A missing value, JSON null or a non-string fails. An empty string is accepted.
        if (!(rawMessage instanceof String)) {
            throw CompatHelper.protocolError("message must be a string");
        }
        String rawText = (String) rawMessage;
        // Length is counted in code points, so 255 emoji pass even though they take 510 chars.
        if (rawText.codePointCount(0, rawText.length()) > 255) {
            throw CompatHelper.protocolError("message is too long");
        }
        for (int offset = 0; offset < rawText.length();) {
            int current = rawText.codePointAt(offset);
            // Rejects C0 control characters other than newline, and also DEL. Tab and carriage
            // return fail; characters from 128 upward pass.
            if ((current < 32 && current != '\n') || current == 127) {
                throw CompatHelper.protocolError("message contains control characters");
            }
            offset += Character.charCount(current);
        }
        String source = CompatHelper.readString(payload, "source", 64, false);
        long createdAt = CompatHelper.readNonNegativeLong(payload, "created_at");
        long updatedAt = CompatHelper.readNonNegativeLong(payload, "updated_at");
        Long handledAt = CompatHelper.readNullableLong(payload, "handled_at");
        // Requires createdAt ≤ updatedAt, and a handledAt, if present, within that range. For
        // example, created 100, updated 200 and handled 250 fails. && binds tighter than ||, so
        // the range check applies only when handledAt is not null.
        if (updatedAt < createdAt || handledAt != null &&
                (handledAt < createdAt ||
                        handledAt > updatedAt)) {
            throw CompatHelper.protocolError("Friend request timestamps are inconsistent");
        }
        // A notice is pending exactly when it has no handled time. A pending notice with
        // handled_at fails, and so does an accepted one without it.
        if ((status == STATUS_PENDING) != (handledAt == null)) {
            throw CompatHelper.protocolError("Friend request handled time is inconsistent");
        }
        UserProfile actor = UserProfile.fromJson(CompatHelper.readObject(payload, "actor"));
        UserProfile recipient = UserProfile.fromJson(CompatHelper.readObject(payload, "recipient"));
        Object rawSubject = payload.opt("subject");
        // The subject is parsed only when it is an object. JSON null and any other type leave it
        // null here.
        UserProfile subject = rawSubject instanceof JSONObject ? UserProfile.fromJson((JSONObject) rawSubject) : null;
        // The "subject" key must be present. An invitation needs an object, and the other types
        // need null. A non-null value that is not an object, such as a string, fails.
        if (!payload.has("subject") || (type == TYPE_GROUP_INVITATION) != (subject != null) ||
                rawSubject != null && rawSubject != JSONObject.NULL && !(rawSubject instanceof JSONObject)) {
            throw CompatHelper.protocolError("Notice subject does not match its type");
        }
        JSONObject permissions = CompatHelper.readObject(payload, "permissions");
        boolean canAccept = CompatHelper.readBoolean(permissions, "accept");
        // The reject permission is only validated; just canAccept is stored.
        boolean canReject = CompatHelper.readBoolean(permissions, "reject");
        // Only a received, pending notice is actionable, and both permissions must equal that. For
        // example, a sent pending notice with accept true fails.
        boolean actionable = direction == DIRECTION_RECEIVED && status == STATUS_PENDING;
        if (canAccept != actionable || canReject != actionable) {
            throw CompatHelper.protocolError("Friend request permissions are inconsistent");
        }
        return new SocialNotice(
                CompatHelper.readPositiveDecimalString(payload, "notice_id"),
                type, direction, status, rawText, source, createdAt, updatedAt,
                actor, recipient, subject, group, canAccept);
    }

    public String getGroupName() { return group == null ? null : group.name; }

    public UserProfile getCounterpart() {
        // An invitation returns its invited user. Otherwise a received notice returns the actor
        // and a sent notice returns the recipient.
        if (type == TYPE_GROUP_INVITATION && subject != null) {
            return subject;
        }
        return direction == DIRECTION_RECEIVED ? actor : recipient;
    }

    public boolean isInvitation() { return type == TYPE_GROUP_INVITATION; }
    public boolean isGroupJoinRequest() { return type == TYPE_GROUP_JOIN_REQUEST; }

    /** True for a notice this user received (direction 1), false for one it sent. */
    public boolean isIncoming() { return direction == DIRECTION_RECEIVED; }

    /** The nickname of the invited user of an invitation, null for the other types. */
    public String getSubjectName() { return subject == null ? null : subject.nickname; }
}
