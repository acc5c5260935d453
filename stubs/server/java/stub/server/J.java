package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the app's server for runs and tests: small helpers over org.json (android-all's real
 * implementation, on the test class path), so handlers build replies without checked exceptions and
 * write explicit JSON nulls where the client's parsers require a present key.
 */
public final class J {
    private J() {}

    /** Builds an object from key/value pairs; a null value becomes JSON null, so the key stays present. */
    public static JSONObject o(Object... keyValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(object, (String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /** Puts one value, null as JSON null; collections become arrays. */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            if (value == null) {
                object.put(key, JSONObject.NULL);
            } else if (value instanceof Collection) {
                object.put(key, new JSONArray((Collection<?>) value));
            } else {
                object.put(key, value);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** Copies every key of from into to (group state keys merged into a mutation reply). */
    public static JSONObject merge(JSONObject to, JSONObject from) {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(to, key, from.opt(key));
        }
        return to;
    }

    /** Parses a request body; anything but a JSON object is an INVALID_ARGUMENT error. */
    public static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiError(400, 1004, "请求格式无效");
        }
    }

    /** Parses text known to be JSON written by this server. */
    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an array of strings; a missing key gives an empty array, anything else but strings is 1004. */
    public static java.util.List<String> strings(JSONObject object, String key) {
        java.util.List<String> values = new java.util.ArrayList<>();
        Object raw = object.opt(key);
        if (raw == null || raw == JSONObject.NULL) return values;
        if (!(raw instanceof JSONArray)) throw new ApiError(400, 1004, key + " 必须是数组");
        JSONArray array = (JSONArray) raw;
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (!(item instanceof String)) throw new ApiError(400, 1004, key + " 必须是字符串数组");
            values.add((String) item);
        }
        return values;
    }

    /** Reads an optional string; a non-string value is 1004. */
    public static String str(JSONObject object, String key) {
        Object raw = object.opt(key);
        if (raw == null || raw == JSONObject.NULL) return null;
        if (!(raw instanceof String)) throw new ApiError(400, 1004, key + " 必须是字符串");
        return (String) raw;
    }

    /** Reads a required non-empty string. */
    public static String req(JSONObject object, String key) {
        String value = str(object, key);
        if (value == null || value.isEmpty()) throw new ApiError(400, 1004, "缺少 " + key);
        return value;
    }

    /** Reads a required boolean. */
    public static boolean bool(JSONObject object, String key) {
        Object raw = object.opt(key);
        if (!(raw instanceof Boolean)) throw new ApiError(400, 1004, key + " 必须是布尔值");
        return (Boolean) raw;
    }

    /** Reads a required integer. */
    public static long num(JSONObject object, String key) {
        Object raw = object.opt(key);
        if (!(raw instanceof Integer) && !(raw instanceof Long)) throw new ApiError(400, 1004, key + " 必须是整数");
        return ((Number) raw).longValue();
    }
}
