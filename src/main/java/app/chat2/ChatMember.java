/*
 * Immutable member of a conversation with profile, presence, remark and display fields. Its update
 * methods return this when an event does not apply or changes nothing, and return a new instance
 * otherwise, so callers can detect change by reference. toJson always writes presence as JSON null
 * and omits blocked when it is null.
 */
package app.chat2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMember {
    public final String conversationId;
    public final UserProfile user;
    public final Presence presence;
    public final String remark;
    public final String displayName;
    public final String initial;
    public final Boolean blocked;

    public ChatMember(String conversationId, UserProfile user, Presence presence, String remark, String displayName, String initial,
               Boolean blocked) {
        this.conversationId = conversationId;
        this.user = user;
        this.presence = presence;
        this.remark = remark;
        this.displayName = displayName;
        this.initial = initial;
        this.blocked = blocked;
    }

    // "#" sorts after every other id.
    public static int compareIds(String left, String right) {
        // Equal ids return 0 before the "#" checks, so "#" compared with "#" gives 0.
        if (left.equals(right)) {
            return 0;
        }
        if ("#".equals(left)) {
            return 1;
        }
        if ("#".equals(right)) {
            return -1;
        }
        return left.compareTo(right);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject()
                .put("conversation_id", conversationId)
                .put("user", user.toJson())
                .put("remark", remark)
                .put("display_name", displayName)
                .put("initial", initial)
                .put("presence", JSONObject.NULL);
        // A null blocked leaves the key absent rather than writing JSON null.
        if (blocked != null) {
            result.put("blocked", blocked);
        }
        return result;
    }

    /**
     * event.first must be a UserProfile and event.second a Presence. Events for other users return
     * this unchanged.
     */
    public ChatMember withMemberUpdate(CacheStore event) throws ProtocolException {
        if (!user.userId.equals(((UserProfile) event.first).userId)) {
            return this;
        }
        Presence nextPresence = (Presence) event.second;
        // With no current presence, the event's presence is adopted as is; otherwise the two are
        // merged.
        if (presence != null) {
            nextPresence = presence.merge(nextPresence);
        }
        // This is a reference comparison: if merge hands back the current instance, or both
        // presences are null, no new member is built.
        if (nextPresence == presence) {
            return this;
        }
        return new ChatMember(conversationId, user, nextPresence, remark, displayName, initial, blocked);
    }

    public ChatMember withRemarkUpdate(CacheStore event) throws ProtocolException {
        UserProfile eventUser = (UserProfile) event.first;
        if (!user.userId.equals(eventUser.userId)) {
            return this;
        }
        // Older profile timestamps are ignored, while an equal timestamp still applies.
        if (eventUser.profileUpdatedAt < user.profileUpdatedAt) {
            return this;
        }
        UserProfile nextUser = user.merge(eventUser);
        String nextRemark = remark;
        String nextDisplayName = displayName;
        String nextInitial = initial;
        ConversationProfile displayEvent = (ConversationProfile) event.second;
        // A conversation profile in event.second replaces remark, display name and initial
        // together. Without one, the display name follows a changed nickname only when no remark
        // is set. For example, with remark "" and the nickname changing from "A" to "B", the
        // display name becomes "B".
        if (displayEvent != null) {
            nextRemark = displayEvent.remark;
            nextDisplayName = displayEvent.displayName;
            nextInitial = displayEvent.initial;
        } else if (nextUser != user && remark.isEmpty()) {
            nextDisplayName = nextUser.nickname;
        }
        if (nextUser == user && nextRemark.equals(remark)
                && nextDisplayName.equals(displayName) && nextInitial.equals(initial)) {
            return this;
        }
        return new ChatMember(conversationId, nextUser, presence, nextRemark, nextDisplayName, nextInitial, blocked);
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (!(value instanceof ChatMember)) {
            return false;
        }
        ChatMember other = (ChatMember) value;
        // presence and blocked may be null, so they use Objects.equals; the other fields are
        // compared directly.
        return conversationId.equals(other.conversationId)
                && user.equals(other.user)
                && Objects.equals(presence, other.presence)
                && remark.equals(other.remark)
                && displayName.equals(other.displayName)
                && initial.equals(other.initial)
                && Objects.equals(blocked, other.blocked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationId, user, presence, remark, displayName, initial, blocked);
    }
}
