/*
 * Immutable membership flags for one conversation, built from the nested "membership" object of a
 * JSON payload. Equality and hashing cover the id and all four flags, so two instances match only
 * when every field agrees.
 */
package app.chat2;

import java.util.Objects;

import org.json.JSONObject;

import app.compat.CompatHelper;

public final class ConversationMembership {
    public final String conversationId;
    public final boolean active;
    public final boolean pinnable;
    public final boolean pinned;
    public final boolean muted;

    public ConversationMembership(
            String conversationId,
            boolean active,
            boolean pinnable,
            boolean pinned,
            boolean muted
    ) {
        this.conversationId = conversationId;
        this.active = active;
        this.pinnable = pinnable;
        this.pinned = pinned;
        this.muted = muted;
    }

    /**
     * Reads every field through CompatHelper from the nested membership object, so a missing or
     * malformed field ends in whatever ProtocolException those readers raise. The active flag is
     * always set to true because the JSON carries no such field.
     */
    public static ConversationMembership fromJson(JSONObject object) throws ProtocolException {
        JSONObject value = CompatHelper.readObject(object, "membership");
        boolean pinnable = CompatHelper.readBoolean(value, "pinnable");
        boolean pinned = CompatHelper.readBoolean(value, "pinned");
        // A pinned conversation must also be pinnable: pinnable=false with pinned=true is rejected
        // before any object is built.
        if (!pinnable && pinned) {
            throw CompatHelper.protocolError("Unpinnable group conversation cannot be pinned");
        }
        return new ConversationMembership(
                CompatHelper.readString(value, "conversation_id", 512, false),
                true,
                pinnable,
                pinned,
                CompatHelper.readBoolean(value, "muted")
        );
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ConversationMembership)) return false;
        ConversationMembership membership = (ConversationMembership) object;
        return active == membership.active
                && pinnable == membership.pinnable
                && pinned == membership.pinned
                && muted == membership.muted
                && conversationId.equals(membership.conversationId);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the five fields that equals compares, which keeps the equals and hashCode
        // contract intact.
        return Objects.hash(conversationId, active, pinnable, pinned, muted);
    }
}
