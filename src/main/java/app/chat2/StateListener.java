package app.chat2;

/** Hears the cached timeline of a key ConversationStore.subscribe asked for (null when none is cached). */
public interface StateListener {
    void onSnapshot(ConversationSnapshot3 snapshot);
}
