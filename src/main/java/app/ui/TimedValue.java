/*
 * Immutable pair of a long timestamp and an int count, set once at construction.
 */
package app.ui;

public final class TimedValue {
    public final int count;
    public final long timestamp;

    public TimedValue(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }
}
