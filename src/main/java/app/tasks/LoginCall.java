package app.tasks;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.auth.ApiCall;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.Session;
import app.auth.User;

/**
 * The login or registration request (path /app/auth/login or /app/auth/register). On success the
 * returned user and app name are cached as the session, so the next start finds it. It is created
 * right after HostApiClient.login bumps the generation and keeps that generation: if another login
 * or a logout starts meanwhile, the late reply is not cached.
 */
public final class LoginCall implements ApiCall {
    public final HostApiClient client;
    public final String account;
    public final String password;
    public final String code;
    public final String path;
    public final long generation;

    public LoginCall(HostApiClient client, String account, String password, String code, String path) {
        this.client = client;
        this.account = account;
        this.password = password;
        this.code = code;
        this.path = path;
        this.generation = client.currentGeneration();
    }

    @Override
    public Object run() throws ApiException {
        LinkedHashMap<String, String> form = new LinkedHashMap<>();
        form.put("account", account);
        form.put("password", password);
        form.put("captcha", code);
        JSONObject data = client.request("POST", path, form);
        User user = HostApiClient.parseUser(data.optJSONObject("user"));
        Session session = new Session(user, data.optString("app_name", "IM"));
        synchronized (client) {
            if (!client.isCurrentGeneration(generation)) {
                throw new ApiException(0, 0, "登录状态已更新");
            }
            client.cacheSession(session);
        }
        return session;
    }
}
