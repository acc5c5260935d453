/*
 * Release callback; DEFAULT_CALLBACKS is a shared DefaultCallbacks instance of type 1.
 */
package app.chat2;

public interface ReleaseListener {
    DefaultCallbacks DEFAULT_CALLBACKS = new DefaultCallbacks(1);

    void onReleased();
}
