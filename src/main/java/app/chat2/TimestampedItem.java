package app.chat2;

/**
 * One home refresh in flight: the generation it was started in, the auth session it used and the
 * clock offset measured for it. The session is readable as session or payload; both name the same
 * object.
 */
public final class TimestampedItem {
    public final long timestamp;
    public final Object session;
    public final Object payload;
    /** Clock offset in milliseconds, set once the request's round trip is known. */
    public long offset;

    public TimestampedItem(long timestamp, Object session, long offset) {
        this.timestamp = timestamp;
        this.session = session;
        this.payload = session;
        this.offset = offset;
    }
}
