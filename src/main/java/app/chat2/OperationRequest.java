package app.chat2;

public final class OperationRequest {

    public final int kind;
    public final ChatClient owner;
    public final RequestBatch source;
    public final long timestamp;

    /**
     * All fields are final and unchecked. The constructor takes kind as its last argument.
     */
    public OperationRequest(ChatClient owner, RequestBatch source, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.source = source;
        this.timestamp = timestamp;
    }
}
