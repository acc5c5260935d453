package app.chat2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One realtime frame from the WebSocket, as RealtimeProtocol.parseEvent accepted it: its id, its
 * dotted event name, the server's send time and the data object kept as JSON text, plus the
 * frame's UTF-8 size.
 */
public final class RealtimeEvent {
    public final String eventId;
    public final String type;
    public final long sentAt;
    public final String json;
    public final int size;

    public RealtimeEvent(String eventId, String type, long sentAt, String json, int size) {
        this.eventId = eventId;
        this.type = type;
        this.sentAt = sentAt;
        this.json = json;
        this.size = size;
    }

    /**
     * A fresh JSONObject of the event's data on every call, so one reader's changes never reach
     * another.
     */
    public JSONObject data() throws ProtocolException {
        try {
            return new JSONObject(json);
        } catch (JSONException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Realtime event data is invalid", exception);
        }
    }
}
