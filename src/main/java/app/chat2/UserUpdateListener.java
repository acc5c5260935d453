package app.chat2;

import app.auth.User;

/** Hears the signed-in user's summary after the server confirmed a change of it. */
public interface UserUpdateListener {
    void onUserUpdated(User user);
}
