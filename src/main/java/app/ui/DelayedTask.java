/*
 * Immutable holder that pairs a Runnable with a delay in milliseconds and a priority value.
 */
package app.ui;

public final class DelayedTask {
    public final int delayMs;
    public final Runnable action;
    public final int priority;

    public DelayedTask(int priority, int delayMs, Runnable action) {
        this.priority = priority;
        this.delayMs = delayMs;
        this.action = action;
    }
}
