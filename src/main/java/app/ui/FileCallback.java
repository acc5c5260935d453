/*
 * Callback that receives a single chosen ForwardTarget.
 */
package app.ui;

import app.chat2.ForwardTarget;

public interface FileCallback {
    void accept(ForwardTarget target);
}
