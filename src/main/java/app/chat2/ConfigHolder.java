package app.chat2;

/**
 * Result of looking a user up by username (friend operation 1): the found user's profile, or null
 * when no user has that username.
 */
public final class ConfigHolder {
    public final ConversationProfile config;

    public ConfigHolder(ConversationProfile config) {
        this.config = config;
    }
}
