package app.ui;

/**
 * Retries the image rows of the chat screen after a failed load: once the screen is resumed again
 * it redraws the rows, and each row whose image is missing asks for it again
 * (ImageLoadCallback2 posts this after pressTimeoutMs, once at a time).
 */
public final class DismissRunnable implements Runnable {
    public final ConversationFragment fragment;

    public DismissRunnable(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ConversationFragment owner = fragment;
        owner.awaitingRender = false;
        owner.dismissPending = false;
        ChatMessageAdapter adapter = owner.messageAdapter;
        if (!owner.resumed || adapter == null) {
            return;
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }
}
