package app.chat2;

/**
 * A request for a fresh auth session after the server rejected the current token: the change
 * batch that waits for it. ChatClient.send asks the provider and TaskCallback resumes the batch.
 */
public final class TokenRequest {
    public final ChangeAccumulator batch;

    public TokenRequest(ChangeAccumulator batch) {
        this.batch = batch;
    }
}
