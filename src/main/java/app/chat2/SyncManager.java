package app.chat2;

/**
 * A sync endpoint as the dispatch callbacks drive it (EndpointToken names one with its request):
 * DispatchTask3 6 starts a request, ChatSdkDispatcher 10 and 15 hand back its outcome.
 */
public interface SyncManager {
    /** Starts request (DispatchTask3 6, on the callback thread). */
    void runSync(SyncRequest request);

    /** The sync of request failed (ChatSdkDispatcher 10). */
    void failSync(SyncRequest request, ProtocolException error);

    /** The sync of request returned snapshot (ChatSdkDispatcher 10); error is null then. */
    void completeSync(SyncRequest request, ConversationSnapshot snapshot, ProtocolException error);

    /**
     * The fetch of request ended (ChatSdkDispatcher 15): result is its FetchResult, or null with
     * the error.
     */
    void completeRequest(SyncRequest request, Object result, ProtocolException error);
}
