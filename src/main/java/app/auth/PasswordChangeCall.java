package app.auth;

import java.util.LinkedHashMap;

/**
 * Changes the signed-in user's password (AccountSecurityActivity, password mode). The server checks
 * the old password; nothing is returned, the session stays.
 */
public final class PasswordChangeCall implements ApiCall {
    public final HostApiClient client;
    public final String oldPassword;
    public final String newPassword;

    public PasswordChangeCall(HostApiClient client, String oldPassword, String newPassword) {
        this.client = client;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Object run() throws ApiException {
        LinkedHashMap<String, String> form = new LinkedHashMap<>();
        form.put("old_password", oldPassword);
        form.put("new_password", newPassword);
        client.request("POST", "/app/auth/password", form);
        return null;
    }
}
