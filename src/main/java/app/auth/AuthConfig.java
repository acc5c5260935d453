package app.auth;

public final class AuthConfig {
    public final String appName;
    public final String websocketUrl;
    public final boolean registerEnabled;
    public final boolean registerCaptcha;
    public final boolean loginCaptcha;

    public AuthConfig(String appName, String websocketUrl, boolean registerEnabled,
                      boolean registerCaptcha, boolean loginCaptcha) {
        this.appName = appName;
        // Only websocketUrl is normalised from null to an empty string; appName is stored as given.
        this.websocketUrl = websocketUrl == null ? "" : websocketUrl;
        this.registerEnabled = registerEnabled;
        this.registerCaptcha = registerCaptcha;
        this.loginCaptcha = loginCaptcha;
    }
}
