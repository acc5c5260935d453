package app.auth;

public final class AuthConfig {
    public final String token;
    public final String tip;
    public final boolean captchaRequired;
    public final boolean passwordLogin;
    public final boolean registrationOpen;

    public AuthConfig(String token, String tip, boolean captchaRequired,
                      boolean passwordLogin, boolean registrationOpen) {
        this.token = token;
        // Only tip is normalised from null to an empty string; token is stored as given.
        this.tip = tip == null ? "" : tip;
        this.captchaRequired = captchaRequired;
        this.passwordLogin = passwordLogin;
        this.registrationOpen = registrationOpen;
    }
}
