/*
 * Runs one account operation against a HostApiClient, chosen by an integer kind and given a single
 * string argument. run() maps kind 0 to a captcha image fetch, 1 to a nickname update, 2 to a
 * signature update, and any other value to account deactivation. The captcha path drives an
 * HttpURLConnection directly and decodes the body as a Bitmap. The other paths send a JSON body
 * through client.request. The profile updates rewrite the cached Session with the returned user,
 * and deactivation clears the session.
 */
package app.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class AccountTask implements ApiCall {
    /**
     * Selects the operation in run(); value is passed through as the scene, nickname, signature or
     * password.
     */
    public final int kind;
    public final HostApiClient client;
    public final String value;

    public AccountTask(HostApiClient client, String value, int kind) {
        this.kind = kind;
        this.client = client;
        this.value = value;
    }

    @Override
    public Object run() throws ApiException {
        // Any kind other than 0, 1 or 2, negative values included, falls through to deactivate, so
        // value is then sent as the password.
        switch (kind) {
            case 0:
                return fetchCaptcha(client, value);
            case 1:
                return saveNickname(client, value);
            case 2:
                return saveSignature(client, value);
            default:
                return deactivate(client, value);
        }
    }

    private static Object fetchCaptcha(HostApiClient client, String scene) throws ApiException {
        String encodedScene;
        try {
            // Encoding keeps characters such as '&' or spaces in the scene from breaking the query
            // string; a failure becomes an ApiException with status 0.
            encodedScene = URLEncoder.encode(scene, "UTF-8");
        } catch (Exception exception) {
            throw new ApiException(0, exception, "请求编码失败");
        }
        HttpURLConnection connection = null;
        try {
            String requestUrl = "/app/auth/captcha?scene=" + encodedScene;
            connection = client.openConnection2("GET", requestUrl);
            connection.setRequestProperty("Accept", "image/jpeg");
            int status = connection.getResponseCode();
            // The cookie is saved before the status is checked, so a cookie sent with an error
            // response is stored as well.
            client.saveSessionCookie(connection);
            // Any status outside 200..299, for example 302 or 404, is turned into an ApiException
            // parsed from the error body.
            if (status < 200 || status >= 300) {
                throw HostApiClient.parseError(status, HostApiClient.readStream(connection.getErrorStream()));
            }
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(connection.getInputStream()));
            // decodeStream yields null when the body is not a decodable image; this is reported
            // with the 2xx status that was received.
            if (bitmap == null) {
                throw new ApiException(0, status, "验证码加载失败");
            }
            return bitmap;
        } catch (IOException exception) {
            throw new ApiException(0, exception, "网络连接失败");
        } finally {
            // Runs on every exit path, including the ApiExceptions thrown above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Object saveNickname(HostApiClient client, String nickname) throws ApiException {
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("nickname", nickname);
        // Both profile updates post to the same endpoint, and each call sends only its own field.
        JSONObject response = client.request("POST", "/app/auth/profile", body);
        User user = HostApiClient.parseUser(response.optJSONObject("user"));
        Session current = client.loadCachedSession();
        // Keeps the cached app name and falls back to "IM" when no session is cached.
        client.cacheSession(new Session(user, current == null ? "IM" : current.appName));
        return user;
    }

    private static Object saveSignature(HostApiClient client, String signature) throws ApiException {
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("signature", signature);
        JSONObject response = client.request("POST", "/app/auth/profile", body);
        User user = HostApiClient.parseUser(response.optJSONObject("user"));
        Session current = client.loadCachedSession();
        // Same rule as for the nickname: keeps the cached app name, or "IM" without a session.
        client.cacheSession(new Session(user, current == null ? "IM" : current.appName));
        return user;
    }

    private static Object deactivate(HostApiClient client, String password) throws ApiException {
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("password", password);
        // The response body is not used; if request throws, clearSession is never reached and the
        // cached session is kept.
        client.request("POST", "/app/auth/deactivate", body);
        client.clearSession();
        return null;
    }
}
