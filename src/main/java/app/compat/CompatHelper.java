package app.compat;

import app.chat2.ErrorCode;
import app.chat2.ProtocolException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict readers of the server's JSON. Each one either returns a value of the expected type and
 * range or throws ProtocolException(PROTOCOL_ERROR) naming the key, so a parser never builds a
 * model from a field it did not check. Numbers must be JSON integers and booleans JSON booleans:
 * "1" or "true" as strings are rejected.
 */
public final class CompatHelper {
    /**
     * The chat SDK has been restored for the current host login (LoginCallback2 mode 0); cleared on
     * every sign-out and on a new login generation. Screens wait for it before they talk to the SDK.
     */
    public static boolean imReady;
    /**
     * The chat connection is up again and the push alias re-bound (CallbackWrapper 0, LoginCallback2
     * mode 1); cleared with imReady.
     */
    public static boolean imRestored;

    private CompatHelper() {
    }

    /**
     * Forgets the SDK state of the previous login: called on logout, consent withdrawal, account
     * deactivation and when a new login generation is restored.
     */
    public static void resetFlags() {
        imReady = false;
        imRestored = false;
    }

    /** The error every reader throws; parsers use it for their own consistency rules too. */
    public static ProtocolException protocolError(String message) {
        return new ProtocolException(ErrorCode.PROTOCOL_ERROR, message);
    }

    /**
     * Unwraps the server's reply envelope {code, msg, data}. Code 0 returns data (JSONObject.NULL
     * when the server sent null). Another code fails with the ErrorCode whose serverCode matches,
     * else UNKNOWN_SERVER_ERROR, carrying the server's msg. A reply that is no envelope fails with
     * NETWORK_ERROR for an HTTP status that may pass on retry (408, 429, 5xx), UNKNOWN_SERVER_ERROR
     * for another error status and PROTOCOL_ERROR for a 2xx; label names the request in messages.
     */
    public static Object readEnvelopeData(int status, String body, String label) throws ProtocolException {
        JSONObject envelope = null;
        if (body != null) {
            try {
                envelope = new JSONObject(body);
            } catch (JSONException notJson) {
                envelope = null;
            }
        }
        if (envelope == null || !envelope.has("code")) {
            if (status == 408 || status == 429 || status >= 500) {
                throw new ProtocolException(ErrorCode.NETWORK_ERROR, label + " failed with HTTP " + status);
            }
            if (status < 200 || status >= 300) {
                throw new ProtocolException(ErrorCode.UNKNOWN_SERVER_ERROR, label + " failed with HTTP " + status);
            }
            throw protocolError(label + " response is not a valid envelope");
        }
        Object rawCode = envelope.opt("code");
        Object rawMessage = envelope.opt("msg");
        if (!(rawCode instanceof Integer) || !(rawMessage instanceof String)) {
            throw protocolError(label + " response envelope is invalid");
        }
        int code = (Integer) rawCode;
        if (code != 0) {
            ErrorCode error = ErrorCode.UNKNOWN_SERVER_ERROR;
            for (ErrorCode candidate : ErrorCode.values()) {
                if (candidate.serverCode == code) {
                    error = candidate;
                    break;
                }
            }
            throw new ProtocolException(error, (String) rawMessage, null, code);
        }
        if (status < 200 || status >= 300 || !envelope.has("data")) {
            throw protocolError(label + " response envelope is invalid");
        }
        return envelope.opt("data");
    }

    /**
     * A required string of at most maxLength code points; empty only when allowEmpty is set.
     */
    public static String readString(JSONObject object, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof String)) {
            throw protocolError(key + " must be a string");
        }
        return checkLength((String) value, key, maxLength, allowEmpty);
    }

    /**
     * Like readString, but an absent key or JSON null gives null.
     */
    public static String readValidatedString(JSONObject object, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        if (object.isNull(key)) {
            return null;
        }
        return readString(object, key, maxLength, allowEmpty);
    }

    /** A string of any length, or null when the key is absent or JSON null. */
    public static String readNullableString(JSONObject object, String key) throws ProtocolException {
        if (object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        if (!(value instanceof String)) {
            throw protocolError(key + " must be a string or null");
        }
        return (String) value;
    }

    public static boolean readBoolean(JSONObject object, String key) throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof Boolean)) {
            throw protocolError(key + " must be a boolean");
        }
        return (Boolean) value;
    }

    public static JSONObject readObject(JSONObject object, String key) throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof JSONObject)) {
            throw protocolError(key + " must be an object");
        }
        return (JSONObject) value;
    }

    public static JSONArray readArray(JSONObject object, String key) throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof JSONArray)) {
            throw protocolError(key + " must be an array");
        }
        return (JSONArray) value;
    }

    /** A required JSON integer of 0 or more (timestamps, revisions). */
    public static long readNonNegativeLong(JSONObject object, String key) throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw protocolError(key + " must be an integer");
        }
        long number = ((Number) value).longValue();
        if (number < 0) {
            throw protocolError(key + " must not be negative");
        }
        return number;
    }

    /** Like readNonNegativeLong, but an absent key or JSON null gives null. */
    public static Long readNullableLong(JSONObject object, String key) throws ProtocolException {
        if (object.isNull(key)) {
            return null;
        }
        return readNonNegativeLong(object, key);
    }

    /** A required JSON integer within min..max, both included. */
    public static int readIntInRange(JSONObject object, String key, int min, int max) throws ProtocolException {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw protocolError(key + " must be an integer");
        }
        long number = ((Number) value).longValue();
        if (number < min || number > max) {
            throw protocolError(key + " is out of range");
        }
        return (int) number;
    }

    /**
     * A required decimal string of 1 to 20 digits without a leading zero; "0" is allowed. Ids and
     * sequences stay strings because they may exceed a long.
     */
    public static String readDecimalString(JSONObject object, String key) throws ProtocolException {
        String value = readString(object, key, 20, false);
        if (value.length() > 1 && value.charAt(0) == '0') {
            throw protocolError(key + " must be a decimal string");
        }
        for (int index = 0; index < value.length(); index++) {
            char digit = value.charAt(index);
            if (digit < '0' || digit > '9') {
                throw protocolError(key + " must be a decimal string");
            }
        }
        return value;
    }

    /** Like readDecimalString, but "0" is rejected. */
    public static String readPositiveDecimalString(JSONObject object, String key) throws ProtocolException {
        String value = readDecimalString(object, key);
        if ("0".equals(value)) {
            throw protocolError(key + " must be positive");
        }
        return value;
    }

    /**
     * Checks a decimal cursor (a message id) taken from a page reply before it is sent back:
     * 1 to 20 digits without a leading zero; otherwise a protocol error naming it.
     */
    public static void validateDecimalDigits(String value, String name) throws ProtocolException {
        if (!app.chat2.MessageQuery.isValidSeq(value, false)) {
            throw protocolError(name + " must be a positive decimal string");
        }
    }

    /**
     * Checks an id argument (message id, sequence) before a request is built: a positive decimal
     * string of at most 20 digits, as the server writes them; anything else is refused with
     * IllegalArgumentException naming the argument.
     */
    public static void requireArgument(String value, String name) {
        if (!app.chat2.MessageQuery.isValidSeq(value, false)) {
            throw new IllegalArgumentException(name + " must be a positive decimal string");
        }
    }

    /**
     * Orders two decimal strings as read by readDecimalString by their numeric value: the longer
     * one is larger, equal lengths compare digit by digit. "9" < "10", "0" < "1".
     */
    public static int compareByLengthThenValue(String left, String right) {
        if (left.length() != right.length()) {
            return Integer.compare(left.length(), right.length());
        }
        return left.compareTo(right);
    }

    // ---- the same readers under the names the parsers call them by ----

    public static String boundedString(JSONObject object, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        return readString(object, key, maxLength, allowEmpty);
    }

    /** An optional decimal string (a sequence or id): null when absent or JSON null. */
    public static String optString(JSONObject object, String key) throws ProtocolException {
        return object.isNull(key) ? null : readDecimalString(object, key);
    }

    public static JSONObject requireObject(JSONObject object, String key) throws ProtocolException {
        return readObject(object, key);
    }

    public static JSONArray requireArray(JSONObject object, String key) throws ProtocolException {
        return readArray(object, key);
    }

    public static boolean requireBoolean(JSONObject object, String key) throws ProtocolException {
        return readBoolean(object, key);
    }

    public static long requireLong(JSONObject object, String key) throws ProtocolException {
        return readNonNegativeLong(object, key);
    }

    public static long readLong(JSONObject object, String key) throws ProtocolException {
        return readNonNegativeLong(object, key);
    }

    public static int readBoundedInt(JSONObject object, String key, int min, int max) throws ProtocolException {
        return readIntInRange(object, key, min, max);
    }

    /** A required positive decimal id (message, notice, ...). */
    public static String requireId(JSONObject object, String key) throws ProtocolException {
        return readPositiveDecimalString(object, key);
    }

    public static int compareSequence(String left, String right) {
        return compareByLengthThenValue(left, right);
    }

    public static ProtocolException newProtocolError(String message) {
        return protocolError(message);
    }

    private static String checkLength(String value, String key, int maxLength, boolean allowEmpty)
            throws ProtocolException {
        if (value.isEmpty() && !allowEmpty) {
            throw protocolError(key + " must not be empty");
        }
        if (value.codePointCount(0, value.length()) > maxLength) {
            throw protocolError(key + " is too long");
        }
        return value;
    }

    /**
     * Checks an id argument (a notice id) before it is sent: the server's positive decimal form,
     * 1 to 64 digits. Fails with INVALID_ARGUMENT naming the argument.
     */
    public static void validateId(String id, String name) throws ProtocolException {
        app.chat2.Validators.IdValidator.validate(id, name);
    }
}
