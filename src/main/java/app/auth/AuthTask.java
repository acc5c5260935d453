/*
 * Runs one authentication call chosen by kind: 0 logs out, 1 fetches and caches the AuthConfig,
 * and any other value requests a token. The token path sends device details and checks the
 * returned token and expiry. It also checks the returned user against the cached session, then
 * builds a PushConfig from the optional push block. Everything is returned together as a
 * SessionRecord.
 */
package app.auth;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class AuthTask implements ApiCall {
    public final int kind;
    public final HostApiClient client;

    public AuthTask(HostApiClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public Object run() throws ApiException {
        switch (kind) {
            case 0:
                return logout(client);
            case 1:
                return fetchConfig(client);
            default:
                return authenticate(client);
        }
    }

    private static Object logout(HostApiClient client) throws ApiException {
        try {
            client.request("POST", "/app/auth/logout", null);
        } finally {
            client.clearSession();
        }
        return null;
    }

    private static Object fetchConfig(HostApiClient client) throws ApiException {
        JSONObject response = client.request("GET", "/app/auth/config", null);
        AuthConfig config = HostApiClient.parseConfig(response);
        client.cacheConfig(config);
        return config;
    }

    private static Object authenticate(HostApiClient client) throws ApiException {
        String manufacturer = Build.MANUFACTURER;
        String safeManufacturer = manufacturer == null ? "" : manufacturer.trim().toLowerCase(Locale.ROOT);
        // The manufacturer must start with a letter or digit and be 1 to 64 characters from
        // [a-z0-9._-]; e.g. " XY-1 " becomes "xy-1", while "ab c" fails on the space and is sent
        // as "unknown".
        if (!safeManufacturer.matches("[a-z0-9][a-z0-9._-]{0,63}")) {
            safeManufacturer = "unknown";
        }
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("platform", "android");
        body.put("manufacturer", safeManufacturer);
        body.put("package_name", "com.melnobex.host");
        JSONObject response = client.request("POST", "/app/auth/token", body);
        String token = response.optString("token", "");
        long expiresAt = response.optLong("expire_at", 0L);
        // A missing token or an expire_at of 0 or below is rejected with status 200, because the
        // HTTP call itself succeeded.
        if (token.isEmpty() || expiresAt <= 0L) {
            throw new ApiException(0, 200, "登录状态无效");
        }
        User user = HostApiClient.parseUser(response.optJSONObject("user"));
        Session current = client.loadCachedSession();
        // The token must belong to the user already cached; with no cached session or a different
        // userId, it raises code 3002 with status 401, which isSessionExpired treats as expired.
        if (current == null || !current.user.userId.equals(user.userId)) {
            throw new ApiException(3002, 401, "登录状态与本机账号不一致，请重新登录");
        }
        JSONObject push = response.optJSONObject("push");
        PushConfig pushConfig = PushConfig.DEFAULT;
        // Push stays DEFAULT unless push.enabled is true and the provider is "umeng"; the android
        // block must be present, and its own enabled flag defaults to true.
        if (push != null && push.optBoolean("enabled", false) && "umeng".equals(push.optString("provider", ""))) {
            JSONObject android = push.optJSONObject("android");
            if (android != null && android.optBoolean("enabled", true)) {
                PushConfig config = new PushConfig(true,
                        android.optString("app_key", ""),
                        android.optString("message_secret", ""),
                        android.optString("channel", "official"),
                        push.optString("alias_type", "im_user"),
                        push.optString("alias", ""));
                // An incomplete config, e.g. with an empty app_key, is dropped in favour of
                // DEFAULT.
                if (config.isValid()) {
                    pushConfig = config;
                }
            }
        }
        return new SessionRecord(user, token, expiresAt, pushConfig);
    }
}
