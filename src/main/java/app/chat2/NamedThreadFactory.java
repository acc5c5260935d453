/*
 * Thread factory whose kind, fixed at construction, picks one of thirteen name cases or a default
 * name for every thread it makes. Every branch marks the thread as a daemon, so these threads do
 * not by themselves keep the JVM running. The runnable is handed to the Thread constructor
 * unchanged, and priority and group are left as that constructor sets them.
 */
package app.chat2;

import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon threads whose name depends on the configured kind.
 */
public final class NamedThreadFactory implements ThreadFactory
{
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Kinds 0 to 12 each have their own name; any other value, such as 13 or -1, gets the
        // default branch's name.
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "popo-auth-timeout");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "im-client-diagnostics");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(runnable, "MelnoBex-friend-cache");
                thread.setDaemon(true);
                return thread;
            }
            case 3: {
                Thread thread = new Thread(runnable, "MelnoBex-home-cache");
                thread.setDaemon(true);
                return thread;
            }
            case 4: {
                // Kind 4 adds a number to the name from
                // CallbackExecutor.threadCounter.incrementAndGet(), so its threads are numbered in
                // creation order. That static counter is the same one any other code reading it
                // through the class name uses.
                Thread thread = new Thread(runnable, "popo-upload-" + CallbackExecutor.threadCounter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
            case 5: {
                Thread thread = new Thread(runnable, "MelnoBex-message-cache");
                thread.setDaemon(true);
                return thread;
            }
            case 6: {
                Thread thread = new Thread(runnable, "popo-conversation-state");
                thread.setDaemon(true);
                return thread;
            }
            case 7: {
                // Kind 7 numbers its threads the same way, but from its own counter,
                // ExecutorHolder3.counter.
                Thread thread = new Thread(runnable, "popo-http-" + ExecutorHolder3.counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
            case 8: {
                Thread thread = new Thread(runnable, "popo-state-sync");
                thread.setDaemon(true);
                return thread;
            }
            case 9: {
                Thread thread = new Thread(runnable, "popo-websocket-reconnect");
                thread.setDaemon(true);
                return thread;
            }
            case 10: {
                Thread thread = new Thread(runnable, "popo-media-cache");
                thread.setDaemon(true);
                return thread;
            }
            case 11: {
                Thread thread = new Thread(runnable, "popo-qr-scanner");
                thread.setDaemon(true);
                return thread;
            }
            case 12: {
                Thread thread = new Thread(runnable, "popo-voice-cache");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "im-system-share");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
