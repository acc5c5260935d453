/*
 * Per-key queue state: one running entry, the waiting entries, and a lastSeq that starts below any
 * real value.
 */
package app.chat2;

import java.util.ArrayDeque;

public final class KeyedQueue {
    public long lastSeq = Long.MIN_VALUE;
    public RequestEntry current;
    public final ArrayDeque waiting = new ArrayDeque();
}
