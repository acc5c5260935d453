package app.chat2;

/**
 * Hears about the realtime connection of a ChatClient: a failure that keeps the login, the network
 * coming back, and the moment a resync should run.
 */
public interface ConnectionObserver {
    /** The connection failed but the cached login is kept and a retry is pending. */
    void onConnectionError(ProtocolException error);

    /** The device is online again. */
    void onNetworkAvailable();

    /** The connection is usable again; missed changes should be fetched. */
    void resumeSync();
}
