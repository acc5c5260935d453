package app.chat2;

/**
 * Immutable pair handed to the snapshot reducers: first is the subject of an update (for example
 * the UserProfile it concerns), second its payload (a Presence, or the relation profile that came
 * with a user update, or null). Both are stored as given.
 */
public final class CacheStore {
    public final Object first;
    public final Object second;

    public CacheStore(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
