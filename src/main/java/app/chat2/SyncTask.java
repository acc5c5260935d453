package app.chat2;

import app.ui.FragmentHolder;

/**
 * Delivers a result to one registered listener on the main thread, only if that listener is still
 * registered under the same token and nothing newer replaced the result meanwhile. Kind 0: a
 * forward session's search targets (ConversationSnapshot2) to a forward screen (FragmentHolder);
 * kind 5: a search session's results (SearchResults) to a ResultHandler.
 */
public final class SyncTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object listener;
    public final long token;
    public final long version;
    public final Object payload;

    public SyncTask(Object owner, Object listener, long token, long version, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.listener = listener;
        this.token = token;
        this.version = version;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ForwardSession session = (ForwardSession) owner;
                FragmentHolder holder = (FragmentHolder) listener;
                synchronized (session.lock) {
                    Long registered = (Long) session.subscriptions.get(holder);
                    if (!session.open || registered == null || registered != token
                            || session.generation != version) {
                        return;
                    }
                }
                holder.fragment.onSearchTargets((ConversationSnapshot2) payload);
                return;
            }
            case 5: {
                SearchSession session = (SearchSession) owner;
                ResultHandler handler = (ResultHandler) listener;
                synchronized (session.lock) {
                    Long registered = session.listeners.get(handler);
                    if (!session.open || registered == null || registered != token
                            || session.revision != version) {
                        return;
                    }
                }
                handler.dispatch((SearchResults) payload);
                return;
            }
        }
    }
}
