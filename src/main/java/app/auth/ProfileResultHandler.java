/*
 * Handles the results of the profile screen's three launched activities, chosen by kind, and also
 * acts as its pull-to-refresh listener. Kind 0 saves an edited nickname or signature. Kind 1 signs
 * out after account deactivation. Any other kind applies a newly chosen avatar. Each result path
 * ignores anything other than RESULT_OK with data.
 */
package app.auth;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.chat.RealtimeProtocol;
import app.chat2.ImFacade;
import app.compat.CompatHelper;
import app.home.sync.HomeSnapshotStore;

import com.melnobex.host.MainActivity;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ProfileResultHandler implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final ProfileFragment owner;

    public ProfileResultHandler(ProfileFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object o) {
        ActivityResult result = (ActivityResult) o;
        switch (this.kind) {
            case 0: {
                ProfileFragment fragment = this.owner;
                // -1 is Activity.RESULT_OK, so cancelled or failed edits change nothing.
                if (result.getResultCode() != -1) {
                    return;
                }

                Intent data = result.getData();
                // A save already in flight blocks a second one, matching the check in
                // startTextEdit.
                if (data == null || fragment.saving) {
                    return;
                }

                String field = data.getStringExtra("field");
                String value = data.getStringExtra("value");
                if (field == null || value == null) {
                    return;
                }

                if ("nickname".equals(field)) {
                    // An unchanged value sends no request. Bumping requestVersion first makes any
                    // load still in flight discard its stale result. setSaving then locks the rows
                    // until the save callback runs.
                    if (!value.equals(fragment.profile.nickname)) {
                        ++fragment.requestVersion;
                        fragment.setSaving(true);
                        HostApiClient client = LoginSessionManager.getInstance(fragment.requireContext()).sessionStore;
                        HomeSnapshotStore callback = new HomeSnapshotStore(14, fragment);
                        client.runAsync(callback, new AccountTask(client, value, 1));
                    }
                } else if ("signature".equals(field) && !value.equals(fragment.profile.signature)) {
                    ++fragment.requestVersion;
                    fragment.setSaving(true);
                    HostApiClient client = LoginSessionManager.getInstance(fragment.requireContext()).sessionStore;
                    HomeSnapshotStore callback = new HomeSnapshotStore(14, fragment);
                    // Differs from the nickname path only in the AccountTask's last argument, 2
                    // instead of 1.
                    client.runAsync(callback, new AccountTask(client, value, 2));
                }

                return;
            }

            case 1: {
                Fragment fragment = this.owner;
                if (result.getResultCode() != -1) {
                    return;
                }

                Intent data = result.getData();
                if (data == null) {
                    return;
                }

                // A missing extra counts as false, so an ordinary return from password mode does
                // nothing.
                if (data.getBooleanExtra("account_deactivated", false)) {
                    ImFacade.reset();
                    LoginSessionManager.getInstance(fragment.requireContext()).messageStore.unbindLater();
                    CompatHelper.resetFlags();
                    RealtimeProtocol.redirectToLogin(fragment);
                }

                return;
            }

            default: {
                ProfileFragment fragment = this.owner;
                if (result.getResultCode() != -1) {
                    return;
                }

                Intent data = result.getData();
                if (data == null) {
                    return;
                }

                String avatar = data.getStringExtra("avatar");
                // A null or empty avatar leaves the profile alone. Otherwise only the avatar
                // changes, and the other four fields are copied from the current profile.
                if (avatar != null && !avatar.isEmpty()) {
                    User current = fragment.profile;
                    String userId = current.userId;
                    String signature = current.signature;
                    String username = current.username;
                    String nickname = current.nickname;
                    fragment.profile = new User(userId, username, nickname, avatar, signature);
                    // This change is applied locally at once, with no save callback. The version
                    // bump stops an older load from undoing it.
                    ++fragment.requestVersion;
                    fragment.updateViews();
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).updateUser(fragment.profile);
                    }
                }

                return;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh passes false, so the load callback stops the spinner when it finishes.
        this.owner.refreshProfile(false);
    }
}
