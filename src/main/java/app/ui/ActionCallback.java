/*
 * Callback for tapping or long-pressing a ForwardTarget; long-press returns a boolean.
 */
package app.ui;

import app.chat2.ForwardTarget;

public interface ActionCallback {
    void onItemClicked(ForwardTarget target);
    boolean onItemLongClicked(ForwardTarget target);
}
