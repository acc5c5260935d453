package app.chat2;

/**
 * Result of one home sync started by Transport.connect or a later refresh: the snapshot, the
 * failure, or the measured round trip that the client uses to estimate its clock offset.
 */
public interface CallCallback {
    /** The server's home snapshot for this request. */
    void onSuccess(HomeSnapshot snapshot);

    /** The request failed; the code tells whether a token refresh may help. */
    void onError(ProtocolException error);

    /** Round-trip time of the request in milliseconds, reported before onSuccess. */
    void onTimeout(long latencyMillis);
}
