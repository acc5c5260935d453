package app.chat2;

/**
 * Callback for an operation's progress, its failure and its success.
 */
public interface ProgressListener {

    void onProgress(final int progress);

    void onFailure(final ProtocolException error);

    void onSuccess();
}
