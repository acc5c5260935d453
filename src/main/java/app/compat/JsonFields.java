package app.compat;

import app.chat2.ProtocolException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON readers of CompatHelper under the names the list parsers (MultiTypeHandler) use. Each
 * throws ProtocolException(PROTOCOL_ERROR) for a missing or malformed field.
 */
public final class JsonFields {
    private JsonFields() {
    }

    public static ProtocolException invalid(String message) {
        return CompatHelper.protocolError(message);
    }

    public static String requireString(JSONObject object, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        return CompatHelper.readString(object, key, maxLength, allowEmpty);
    }

    /** A string that may be absent or JSON null (then null). */
    public static String optString(JSONObject object, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        return CompatHelper.readValidatedString(object, key, maxLength, allowEmpty);
    }

    public static long requireLong(JSONObject object, String key) throws ProtocolException {
        return CompatHelper.readNonNegativeLong(object, key);
    }

    public static boolean requireBoolean(JSONObject object, String key) throws ProtocolException {
        return CompatHelper.readBoolean(object, key);
    }

    public static int requireInt(JSONObject object, String key, int min, int max) throws ProtocolException {
        return CompatHelper.readIntInRange(object, key, min, max);
    }

    public static JSONArray requireArray(JSONObject object, String key) throws ProtocolException {
        return CompatHelper.readArray(object, key);
    }

    /** The data of a server envelope {code, msg, data}; see CompatHelper.readEnvelopeData. */
    public static Object readEnvelopeData(int status, String body, String label) throws ProtocolException {
        return CompatHelper.readEnvelopeData(status, body, label);
    }
}
