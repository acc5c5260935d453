package app.chat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared single-thread executor. */
public abstract class ExecutorHolder2 { public static final ExecutorService executor=Executors.newSingleThreadExecutor(new NamedThreadFactory(2)); }
