/*
 * Pairs the home snapshot that RealtimeUpdate.resolve produces with the changed flag it computes
 * from the update's kind and the unread cap.
 */
package app.chat2;

public final class ForwardResult {

    public final HomeSnapshot state;

    public final boolean changed;

    public ForwardResult(final HomeSnapshot state, final boolean changed) {
        this.state = state;
        this.changed = changed;
    }

    public HomeSnapshot getState() {
        return this.state;
    }

    public boolean isChanged() {
        return this.changed;
    }
}
