/*
 * Fieldless singleton reached through its one shared INSTANCE.
 */
package app.chat2;

public final class EmptyMarker {
    public static final EmptyMarker INSTANCE = new EmptyMarker();
}
