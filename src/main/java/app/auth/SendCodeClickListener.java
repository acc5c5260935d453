/*
 * Starts an asynchronous auth request on the session client when the action button is clicked. The
 * button is disabled first, so further taps do nothing while the request is pending. The callback
 * is handed this listener, which holds the button.
 */
package app.auth;

import android.view.View;

import app.home.sync.HomeSnapshotStore;

public final class SendCodeClickListener implements View.OnClickListener {
    public final ProfileFragment owner;
    public final View button;

    public SendCodeClickListener(ProfileFragment owner, View button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        this.button.setEnabled(false);
        HostApiClient client = LoginSessionManager.getInstance(this.owner.requireContext()).sessionStore;
        HomeSnapshotStore callback = new HomeSnapshotStore(13, this);
        client.runAsync(callback, new AuthTask(client, 0));
    }
}
