/*
 * Validates a message.created realtime event and produces the parsed conversation, the message and
 * the current user's unread count. The raw conversation is checked first, then a missing
 * mention_unread is filled for groups. The conversation is then parsed from its normalized form,
 * cross-checked against the message, and required to have a newer version than
 * previous_updated_at. The raw JSON, including any filled mention flag, is kept as a string.
 */
package app.chat2;

import app.chat.RealtimeProtocol;
import app.compat.CompatHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed message.created realtime event together with the recipient's unread state.
 */
public final class RealtimeMessageEvent {
    public final long previousUpdatedAt;
    public final String conversationJson;
    public final Conversation conversation;
    public final Message2 message;
    public final int unreadCount;
    public final boolean unreadCountMissing;

    public RealtimeMessageEvent(long previousUpdatedAt, String conversationJson, Conversation conversation, Message2 message, int unreadCount, boolean unreadCountMissing) { this.previousUpdatedAt = previousUpdatedAt; this.conversationJson = conversationJson; this.conversation = conversation; this.message=message; this.unreadCount=unreadCount; this.unreadCountMissing = unreadCountMissing; }

    public static RealtimeMessageEvent parse(RealtimeEvent event, String currentUserId, boolean isActive) throws ProtocolException {
        if(!"message.created".equals(event.type)) throw CompatHelper.protocolError("Realtime event is not message.created");
        JSONObject payload = event.data();
        long previous = CompatHelper.readNonNegativeLong(payload, "previous_updated_at");
        Integer unread = RealtimeProtocol.parseUnreadDelta(payload);
        JSONObject raw = CompatHelper.readObject(payload, "conversation");
        RealtimeProtocol.validateConversationPayload(raw);
        // Direct conversations must carry the unread delta and non-null unread_count, pinned,
        // muted and state fields. Group events may omit the delta.
        if("friend".equals(raw.optString("type")) && (unread==null||raw.isNull("unread_count")||raw.isNull("pinned")||raw.isNull("muted")||raw.isNull("state"))) throw CompatHelper.protocolError("Direct message event is missing recipient state");
        Message2 message = Message2.fromJson(CompatHelper.readObject(payload, "message"), currentUserId);
        // status 1 is a normal message
        if(message.status!=1) throw CompatHelper.protocolError("message.created must contain a normal message");
        boolean direct = "friend".equals(raw.optString("type"));
        Mentions mentions = message.mentions;
        if(direct && mentions!=null) throw CompatHelper.protocolError("Direct message must not contain mentions");
        // The flag is left null when the conversation is not active and the message does not
        // mention the current user or everyone. It is also left null when the current user sent
        // it.
        if("group".equals(raw.optString("type")) && raw.isNull("mention_unread")) {
            ErrorCode code = ErrorCode.PROTOCOL_ERROR;
            try {
                if(isActive) raw.put("mention_unread", false);
                else if(!currentUserId.equals(message.senderId) && mentions!=null && (mentions.allMentioned || mentions.userIds.contains(currentUserId))) raw.put("mention_unread", true);
            } catch (JSONException exception) { throw new ProtocolException(code, "Unable to resolve realtime mention state", exception, 0); }
        }
        Conversation parsedConversation = Conversation.fromJson(RealtimeProtocol.normalizeConversation(raw));
        // The conversation's id, last message id, last sequence and last message must all describe
        // the event's message.
        if(!parsedConversation.conversationId.equals(message.conversationId) || !parsedConversation.lastMid.equals(message.messageId) || !parsedConversation.lastSeq.equals(message.conversationSeq) || parsedConversation.lastMessage == null || !message.matches(parsedConversation.lastMessage)) throw CompatHelper.protocolError("Realtime message does not match its conversation");
        // The version must strictly advance. For example, previous 500 with updatedAt 500 is
        // rejected.
        if(previous >= parsedConversation.updatedAt) throw CompatHelper.protocolError("Realtime conversation version did not advance");
        // Without a delta, unread is 0 for the user's own message or an active conversation,
        // otherwise 1. unreadCountMissing records that the count was derived this way.
        int effectiveUnread = unread == null ? (currentUserId.equals(message.senderId) || isActive ? 0 : 1) : unread;
        return new RealtimeMessageEvent(previous, raw.toString(), parsedConversation, message, effectiveUnread, unread==null);
    }
}
