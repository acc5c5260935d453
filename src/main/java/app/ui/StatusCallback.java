/*
 * Callback that receives an integer status code.
 */
package app.ui;

public interface StatusCallback {
    void onStatus(int status);
}
