/*
 * Callback that receives the ProfileSnapshot chosen from a list.
 */
package app.ui;

public interface ItemCallback {
    void onItemSelected(ProfileSnapshot item);
}
