/*
 * Immutable record of one queued call, written to preferences by CallPushManager and rebuilt from
 * JSON by fromJson.
 */
package app.auth;

import org.json.JSONObject;

public final class PendingCall {
    public final String accountAlias;
    public final String callId;
    public final long receivedAt;
    public final long serverTime;
    public final long version;

    public PendingCall(String callId, String accountAlias, long version, long serverTime, long receivedAt) {
        this.callId = callId;
        this.version = version;
        this.serverTime = serverTime;
        this.receivedAt = receivedAt;
        this.accountAlias = accountAlias;
    }

    public static PendingCall fromJson(JSONObject obj) {
        String callId = CallPushManager.trimOrEmpty(obj.optString("call_id", ""));
        String alias = CallPushManager.trimOrEmpty(obj.optString("account_alias", ""));
        long optLong = obj.optLong("received_at", 0L);
        // The entry is rejected when the trimmed id is not 32 lowercase hex characters, when the
        // alias is blank, or when received_at is missing or not positive.
        if (!CallPushManager.CALL_ID_PATTERN.matcher(callId).matches() || alias.isEmpty() || optLong <= 0) {
            return null;
        }
        // Negative version or server_time values are clamped, so -5 becomes 0.
        return new PendingCall(callId, alias, Math.max(0L, obj.optLong("version", 0L)), Math.max(0L, obj.optLong("server_time", 0L)), optLong);
    }
}
