/*
 * Receives the result of authentication: a SessionTask on success, otherwise the error.
 */
package app.chat2;

import app.session.SessionTask;

public interface AuthResultCallback {
    void onSuccess(SessionTask token);
    void onFailure(Throwable error);
}
