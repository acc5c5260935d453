package app.chat2;

public final class CacheKey {
    public final UserIdentity endpoint;
    public final String name;
    public final String key;

    public CacheKey(UserIdentity endpoint, String name) {
        this.endpoint = endpoint;
        this.name = name;
        this.key = endpoint.userHash + '\u0000' + name;
    }

    @Override
    public boolean equals(Object value) {
        return value instanceof CacheKey && key.equals(((CacheKey) value).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
