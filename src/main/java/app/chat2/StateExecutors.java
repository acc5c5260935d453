package app.chat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The disk worker of the timeline cache (ConversationStore mode 0): one daemon thread, so reads and
 * writes of cached timelines run in the order they were queued.
 */
public abstract class StateExecutors {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
}
