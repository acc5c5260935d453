/*
 * HTTP JSON client for one fixed HTTPS origin that keeps login state in the "host_session"
 * preferences. request opens connections through openConnection2, which attaches the stored
 * session id, and saveSessionCookie stores any new id the server sends. Each response must be an
 * envelope whose code is 0. Config and session are cached as JSON tagged with the origin, and a
 * cached entry for a different origin is discarded. A generation counter, bumped by login and
 * clearSession, lets background work detect that login state changed; the two extra constructors
 * store unrelated values in the same fields for handlePermissionResult.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat2.SocketOwner;
import app.chat2.ConversationSession;
import app.chat2.ProtocolException;
import app.chat2.RecallEvent;
import app.exec.ApiCallRunner;
import app.tasks.LoginCall;
import app.ui.ConversationFragment;

import org.json.JSONException;
import org.json.JSONObject;

public final class HostApiClient {
    /**
     * Counts login and clearSession calls and is read and changed under the instance lock. A
     * caller holding an earlier value learns from isCurrentGeneration that the session changed
     * since.
     */
    public long generation;
    /**
     * With the Context constructor these four fields hold the origin string, the
     * SharedPreferences, a single-thread executor and a main-looper Handler; the other
     * constructors store other types in them.
     */
    public final Object baseUrl;
    public final Object prefs;
    public final Object executor;
    public final Object handler;

    public HostApiClient(Context context) {
        executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        String origin;
        try {
            // The URL must use HTTPS and have a host. Any parse failure, or a null result from the
            // URI parts, becomes IllegalArgumentException.
            URI uri = new URI("https://live.chathost.example");
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || !"https".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("Host server URL must use HTTPS");
            }
            // Only scheme, host and port are kept, so any path, query or fragment is dropped; an
            // absent port (-1) is left out.
            origin = new URI(scheme, null, host, uri.getPort(), null, null, null).toString();
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid host server URL", e);
        }
        baseUrl = origin;
        prefs = context.getSharedPreferences("host_session", 0);
    }

    /**
     * Joins entries in insertion order as key=value pairs separated by '&', with both sides
     * URL-encoded as UTF-8. For example, {a=1, b=x y} gives "a=1&b=x+y". Any failure, such as a
     * key or value that is not a String, becomes an ApiException.
     */
    public static String encodeForm(LinkedHashMap map) throws ApiException {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new ApiException(0, e, "请求编码失败");
        }
    }

    public static AuthConfig parseConfig(JSONObject object) {
        // Missing fields fall back to app name "IM", an empty WebSocket URL, and false for all
        // three flags.
        return new AuthConfig(object.optString("app_name", "IM"), object.optString("websocket_url", ""),
                object.optBoolean("register_enabled", false), object.optBoolean("register_captcha", false),
                object.optBoolean("login_captcha", false));
    }

    /**
     * A JSON error body supplies code and msg. A body that is not JSON, including an empty one,
     * gives code 0 and a fixed message, with a separate message for status 401.
     */
    public static ApiException parseError(int status, String body) {
        String fallback = "请求失败";
        try {
            JSONObject object = new JSONObject(body);
            return new ApiException(object.optInt("code", 0), status, object.optString("msg", "请求失败"));
        } catch (JSONException e) {
            return new ApiException(0, status, status == 401 ? "登录已失效" : fallback);
        }
    }

    /**
     * Rejects a null object or one whose user_id or nickname is empty, with status 200. Username,
     * avatar and signature default to empty strings.
     */
    public static User parseUser(JSONObject object) throws ApiException {
        if (object == null) {
            throw new ApiException(0, 200, "用户信息无效");
        }
        String userId = object.optString("user_id", "");
        String nickname = object.optString("nickname", "");
        if (userId.isEmpty() || nickname.isEmpty()) {
            throw new ApiException(0, 200, "用户信息无效");
        }
        return new User(userId, object.optString("username", ""), nickname, object.optString("avatar", ""),
                object.optString("signature", ""));
    }

    /**
     * A null stream gives an empty string. All bytes are collected before UTF-8 decoding, so a
     * character split across two 4096-byte reads still decodes correctly, and the stream is closed
     * on return or failure.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
                output.write(buffer, 0, read);
            }
        }
    }

    public void login(String path, String account, String password, String code,
            LoginCallback callback) {
        synchronized (this) {
            // The generation is bumped before the call is queued, so work that captured the
            // previous value sees isCurrentGeneration return false.
            generation += 1L;
        }
        runAsync(callback, new LoginCall(this, account, password, code, path));
    }

    /**
     * Stores the config tagged with the current origin. apply writes in the background, and a JSON
     * failure leaves the cache unchanged.
     */
    public void cacheConfig(AuthConfig config) {
        try {
            JSONObject object = new JSONObject().put("origin", (String) baseUrl).put("app_name", config.appName)
                    .put("websocket_url", config.websocketUrl).put("register_enabled", config.registerEnabled)
                    .put("register_captcha", config.registerCaptcha).put("login_captcha", config.loginCaptcha);
            ((SharedPreferences) prefs).edit().putString("cached_config", object.toString()).apply();
        } catch (JSONException e) {}
    }

    /**
     * Unlike the config, the session is written with commit, so a failed write surfaces as
     * ApiException. The user fields are nested under "user" in the shape parseUser reads back.
     */
    public void cacheSession(Session session) throws ApiException {
        User user = session.user;
        try {
            JSONObject object = new JSONObject().put("origin", (String) baseUrl).put("app_name", session.appName)
                    .put("user",
                    new JSONObject().put("user_id", user.userId).put("username", user.username)
                    .put("nickname", user.nickname).put("avatar", user.avatar).put("signature", user.signature));
            if (!((SharedPreferences) prefs).edit().putString("cached_session", object.toString()).commit()) {
                throw new ApiException(0, 0, "无法保存登录状态");
            }
        } catch (JSONException e) {
            throw new ApiException(0, e, "登录状态无效");
        }
    }

    public AuthConfig loadCachedConfig() {
        SharedPreferences preferences = (SharedPreferences) this.prefs;
        String cached = preferences.getString("cached_config", null);
        if (cached != null && !cached.isEmpty()) {
            try {
                JSONObject object = new JSONObject(cached);
                // An entry for a different origin, or one with unreadable JSON, is deleted and
                // null is returned; an entry with no origin field is accepted.
                if (object.has("origin") && !((String) baseUrl).equals(object.optString("origin"))) {
                    preferences.edit().remove("cached_config").apply();
                    return null;
                }
                return parseConfig(object);
            } catch (JSONException e) {
                preferences.edit().remove("cached_config").apply();
                return null;
            }
        }
        return null;
    }

    public Session loadCachedSession() {
        String cached = ((SharedPreferences) prefs).getString("cached_session", null);
        if (cached != null && !cached.isEmpty()) {
            try {
                JSONObject object = new JSONObject(cached);
                // On an origin mismatch or an invalid record, clearSession drops the record and
                // the stored session id and bumps the generation.
                if (object.has("origin") && !((String) baseUrl).equals(object.optString("origin"))) {
                    clearSession();
                    return null;
                }
                User user = parseUser(object.optJSONObject("user"));
                return new Session(user, object.optString("app_name", "IM"));
            } catch (JSONException | ApiException e) {
                clearSession();
                return null;
            }
        }
        return null;
    }

    /**
     * Removes both the session id and the cached session with a synchronous commit, and bumps the
     * generation under the same lock.
     */
    public synchronized void clearSession() {
        generation += 1L;
        ((SharedPreferences) prefs).edit().remove("phpsid").remove("cached_session").commit();
    }

    /**
     * Each call gets its own ApiCallRunner, and the single-thread executor runs them one at a time
     * in submission order.
     */
    public void runAsync(ResultCallback callback, ApiCall call) {
        ApiCallRunner runner = new ApiCallRunner(this, call, callback);
        ((ExecutorService) executor).execute(runner);
    }

    public boolean hasSession() {
        String sessionId = ((SharedPreferences) prefs).getString("phpsid", null);
        // True only when a non-empty session id is stored and a cached session still loads.
        // Loading can clear a record for another origin as a side effect.
        return (sessionId != null && !sessionId.isEmpty() ? sessionId : null) != null && loadCachedSession() != null;
    }

    public synchronized boolean isCurrentGeneration(long value) {
        return generation == value;
    }

    /**
     * Works only on instances from the ConversationFragment constructor: handler is the fragment,
     * baseUrl the session, and prefs a one-element holder of the conversation id. Nothing happens
     * if the fragment now has a different session or no id is held. A null recording fails the
     * preparation, passing true when mode is 1; otherwise the recording's fields complete it, and
     * protocol errors are shown in the fragment.
     */
    public void handlePermissionResult(RecallEvent recording, int mode) {
        ConversationFragment fragment = (ConversationFragment) this.handler;
        ConversationSession current = fragment.session;
        ConversationSession session = (ConversationSession) this.baseUrl;
        if (current == session) {
            String[] holder = (String[]) this.prefs;
            String conversationId = holder[0];
            if (conversationId != null) {
                try {
                    if (recording == null) {
                        session.failVideoPreparation(conversationId, mode == 1);
                        return;
                    }
                    session.completeVideoPreparation(conversationId, (Uri) recording.target, recording.conversationId, recording.updatedAt,
                            (Uri) recording.digest);
                } catch (ProtocolException e) {
                    fragment.showError(ConversationFragment.errorMessage(e));
                }
            }
        }
    }

    /**
     * Connects to origin plus path with a 12 s connect timeout, a 20 s read timeout and caching
     * off. A non-empty stored session id goes in a PHPSID header, and a malformed URL or failed
     * open becomes ApiException.
     */
    public HttpURLConnection openConnection2(String method, String path) throws ApiException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URI((String) baseUrl + path).toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            SharedPreferences preferences = (SharedPreferences) this.prefs;
            String sessionId = null;
            String stored = preferences.getString("phpsid", null);
            if (stored != null && !stored.isEmpty()) {
                sessionId = stored;
            }
            if (sessionId != null) {
                connection.setRequestProperty("PHPSID", sessionId);
            }
            return connection;
        } catch (IOException | URISyntaxException e) {
            throw new ApiException(0, e, "服务地址无效");
        }
    }

    /**
     * Sends an optional form body, then expects a 2xx response whose JSON envelope has code 0, and
     * returns its data object, or an empty one when data is absent.
     */
    public JSONObject request(String method, String path, LinkedHashMap form) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = openConnection2(method, path);
            connection.setRequestProperty("Accept", "application/json");
            if (form != null) {
                byte[] bytes = encodeForm(form).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bytes);
                }
            }
            int responseCode = connection.getResponseCode();
            // The session id is saved before the status is checked, so a new id that comes with an
            // error response is kept too.
            saveSessionCookie(connection);
            // Non-2xx bodies are read from the error stream, which readStream turns into an empty
            // string when it is null.
            String body = readStream(responseCode >= 200 && responseCode < 300 ? connection.getInputStream()
                    : connection.getErrorStream());
            if (responseCode < 200 || responseCode >= 300) {
                // The ApiException from parseError is not caught by the handlers below, so it
                // propagates; the finally block still disconnects.
                throw parseError(responseCode, body);
            }
            JSONObject response = new JSONObject(body);
            // A missing code counts as -1, so an envelope without one is treated as an error.
            int code = response.optInt("code", -1);
            if (code != 0) {
                throw new ApiException(code, responseCode, response.optString("msg", "请求失败"));
            }
            JSONObject data = response.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (JSONException e) {
            throw new ApiException(200, e, "响应格式无效");
        } catch (IOException e) {
            throw new ApiException(0, e, "网络连接失败");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String resolveWebSocketUrl(AuthConfig config) {
        String result = null;
        if (config == null) {
            return null;
        }
        String url = config.websocketUrl;
        if (url != null) {
            String trimmed = url.trim();
            if (!trimmed.isEmpty()) {
                String origin = (String) this.baseUrl;
                boolean secure = origin != null && origin.length() >= 6 && origin.regionMatches(true, 0, "https:", 0, 6);
                if (trimmed.length() >= 6 && trimmed.regionMatches(true, 0, "wss://", 0, 6)) {
                    if (!secure) {
                        trimmed = "ws://" + trimmed.substring(6);
                    }
                } else if (trimmed.length() >= 5 && trimmed.regionMatches(true, 0, "ws://", 0, 5) && secure) {
                    trimmed = "wss://" + trimmed.substring(5);
                }
                result = trimmed;
            }
        }
        return result;
    }

    public synchronized long currentGeneration() {
        return generation;
    }

    public void saveSessionCookie(HttpURLConnection connection) throws ApiException {
        String sessionId = connection.getHeaderField("PHPSID");
        // Stores a PHPSID response header only when it is 16 to 256 letters, digits, commas or
        // hyphens, ignoring other values. A failed commit of a valid id throws.
        if (sessionId != null && sessionId.matches("[a-zA-Z0-9,-]{16,256}")
                && !((SharedPreferences) prefs).edit().putString("phpsid", sessionId).commit()) {
            throw new ApiException(0, 0, "无法保存登录状态");
        }
    }

    // The following variants reuse the fields for other purposes.
    public HostApiClient(long generation, String baseUrl, String prefs, String executor, SocketOwner handler) {
        this.generation = generation;
        this.baseUrl = baseUrl;
        this.prefs = prefs;
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * handlePermissionResult casts the fields back to exactly these types.
     */
    public HostApiClient(ConversationFragment handler, ConversationSession baseUrl, String[] prefs, Uri executor,
            long generation) {
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.prefs = prefs;
        this.executor = executor;
        this.generation = generation;
    }
}
