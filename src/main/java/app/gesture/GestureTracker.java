package app.gesture;

/**
 * The keyboard (IME) inset state of a chat screen's padding helper (ViewPaddingHelper.gestureTracker),
 * as its insets listener (CallbackAdapter, default kind) keeps it: while a keyboard animation runs the
 * padding stays at the bottom inset applied before it, so the screen does not jump with every frame.
 */
public final class GestureTracker {
    /** Keyboard inset animations running now; above 0 the applied bottom inset (c) is held. */
    public int a;
    /** The latest keyboard bottom inset the window reported, never negative. */
    public int b;
    /** The bottom inset applied to the padding: b whenever no keyboard animation runs. */
    public int c;
}
