/*
 * Holds a shared counter and a single-thread executor, so tasks submitted to the executor run one
 * at a time, in submission order.
 */
package app.chat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ExecutorHolder3 {
    public static final AtomicInteger counter = new AtomicInteger();
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(
                    new NamedThreadFactory(7));
}
