package app.auth;

/**
 * Holder with final fields; the referenced objects are stored as given, not copied.
 */
public final class SessionRecord {
    public final User user;
    public final String appName;
    public final long stamp;
    public final PushConfig state;

    public SessionRecord(User user, String appName, long stamp, PushConfig state) {
        this.user = user;
        this.appName = appName;
        this.stamp = stamp;
        this.state = state;
    }
}
