package app.chat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds shared state only. The executor is created once when this class loads and is never shut
 * down here.
 */
public abstract class ExecutorHolder {
    /** Single worker thread shared by all sync tasks. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory(3));
}
