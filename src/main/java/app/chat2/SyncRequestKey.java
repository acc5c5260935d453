package app.chat2;

import java.util.Objects;

import org.json.JSONObject;

import app.compat.CompatHelper;

/**
 * One unified-search hit. `type` is the section kind: 1 conversation, 2 friend (a user), 3 group,
 * 4 message. `userId` is the hit's identity: the friend's user id for type 2, the message id for
 * type 4 and the conversation id otherwise, so row ids built from it are unique within a section.
 */
public final class SyncRequestKey {
    public final int type;
    public final String userId;
    public final String conversationId;
    /** Message id of a type 4 hit, which opens the chat at that message; null for other types. */
    public final String jid;
    public final String groupId;
    public final String name;
    public final String avatarUrl;
    /** Matched text shown under the name (account, member count or message text); may be empty. */
    public final String subtitle;
    /** 2 when the hit belongs to a group conversation, else 1. */
    public final int conversationType;

    public SyncRequestKey(int type, String userId, String conversationId, String jid, String groupId, String name,
            String avatarUrl, String subtitle, int conversationType) {
        this.type = type;
        this.userId = userId;
        this.conversationId = conversationId;
        this.jid = jid;
        this.groupId = groupId;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.subtitle = subtitle;
        this.conversationType = conversationType;
    }

    /** Wire names of the section kinds 1..4, as the server writes a hit's "type". */
    public static final String[] TYPE_NAMES = {"conversation", "friend", "group", "message"};

    /**
     * Reads one hit of a section of the given kind. The hit's "type" must name that kind, and the
     * ids the kind needs must be present: a friend needs user_id, a message needs mid.
     */
    public static SyncRequestKey fromJson(JSONObject json, int kind) throws ProtocolException {
        String typeName = CompatHelper.readString(json, "type", 16, false);
        if (!TYPE_NAMES[kind - 1].equals(typeName)) {
            throw CompatHelper.protocolError("Search hit type does not match its section");
        }
        String conversationId = CompatHelper.readString(json, "conversation_id", 512, false);
        String userId = CompatHelper.readValidatedString(json, "user_id", 64, false);
        String groupId = CompatHelper.readValidatedString(json, "group_id", 64, false);
        String mid = CompatHelper.readValidatedString(json, "mid", 64, false);
        String name = CompatHelper.readString(json, "name", 200, true);
        String avatar = CompatHelper.readValidatedString(json, "avatar", 2048, true);
        String subtitle = CompatHelper.readValidatedString(json, "subtitle", 400, true);
        String identity;
        if (kind == 2) {
            if (userId == null) throw CompatHelper.protocolError("Friend search hit has no user_id");
            identity = userId;
        } else if (kind == 4) {
            if (mid == null) throw CompatHelper.protocolError("Message search hit has no mid");
            identity = mid;
        } else {
            identity = conversationId;
        }
        return new SyncRequestKey(kind, identity, conversationId, kind == 4 ? mid : null, groupId, name,
                avatar == null ? "" : avatar, subtitle == null ? "" : subtitle, groupId == null ? 1 : 2);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SyncRequestKey)) return false;
        SyncRequestKey that = (SyncRequestKey) other;
        return type == that.type && conversationType == that.conversationType && userId.equals(that.userId)
                && conversationId.equals(that.conversationId) && Objects.equals(jid, that.jid)
                && Objects.equals(groupId, that.groupId) && name.equals(that.name)
                && avatarUrl.equals(that.avatarUrl) && subtitle.equals(that.subtitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, userId, conversationId, jid, groupId, name, avatarUrl, subtitle, conversationType);
    }
}
