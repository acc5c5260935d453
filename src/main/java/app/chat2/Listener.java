/*
 * Callback interface with one method that receives a DirectoryState event.
 */
package app.chat2;

public interface Listener {
    void onEvent(DirectoryState event);
}
