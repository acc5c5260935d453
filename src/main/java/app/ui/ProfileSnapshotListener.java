/*
 * Callback that receives each ProfileSnapshot delivered to it.
 */
package app.ui;

public interface ProfileSnapshotListener {
    void onSnapshot(ProfileSnapshot snapshot);
}
