package app.chat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared state of the media upload threads: the pool that runs uploads and the counter that
 * numbers its threads ("popo-upload-1", "popo-upload-2", ...).
 */
public abstract class CallbackExecutor {
    /** Suffix source of NamedThreadFactory kind 4; shared so numbering never repeats. */
    public static final AtomicInteger threadCounter = new AtomicInteger();

    /** Runs media uploads; two workers, so one large upload does not hold back the next. */
    public static final ExecutorService executor =
            Executors.newFixedThreadPool(2, new NamedThreadFactory(4));
}
