/*
 * Immutable push settings whose strings are trimmed and never null; a blank channel becomes
 * "official" and a blank user type becomes "im_user".
 */
package app.auth;

public final class PushConfig {
    /**
     * Disabled with an empty key, secret and alias, so isValid is false for it.
     */
    public static final PushConfig DEFAULT = new PushConfig(false, "", "", "official", "im_user", "");
    public final String alias;
    public final String appKey;
    public final String channel;
    public final boolean enabled;
    public final String messageSecret;
    public final String userType;

    public PushConfig(boolean enabled, String appKey, String messageSecret, String channel, String userType, String alias) {
        this.enabled = enabled;
        this.appKey = trimOrEmpty(appKey);
        this.messageSecret = trimOrEmpty(messageSecret);
        this.channel = trimOrEmpty(channel).isEmpty() ? "official" : trimOrEmpty(channel);
        this.userType = trimOrEmpty(userType).isEmpty() ? "im_user" : trimOrEmpty(userType);
        this.alias = trimOrEmpty(alias);
    }

    public static String trimOrEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    public final boolean isValid() {
        // Channel and user type are not checked because the constructor never leaves them empty.
        return this.enabled && !this.appKey.isEmpty() && !this.messageSecret.isEmpty() && !this.alias.isEmpty();
    }
}
