/*
 * Immutable holder that ties a request batch and its sequence number to a client and an int kind;
 * the constructor takes kind last.
 */
package app.chat2;

public final class OperationRequest {

    public final int kind;
    public final ChatClient client;
    public final RequestBatch request;
    public final long sequence;

    public OperationRequest(ChatClient client, RequestBatch request, long sequence, int kind) {
        this.kind = kind;
        this.client = client;
        this.request = request;
        this.sequence = sequence;
    }
}
