/*
 * Receives the outcome of a profile load started by ProfileFragment.refreshProfile. Both paths
 * first check that the fragment still shows the same SwipeRefreshLayout and is added. They then
 * clear the refreshing flag and stop the spinner unless asked to keep it. A result is applied only
 * if requestVersion has not moved, and the views and host activity are updated only when a shown
 * field differs. An error caused by an expired session signs the user out.
 */
package app.auth;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnobex.host.MainActivity;

/**
 * Also serves as a texture pool: {@code layout} then holds the free textures and
 * {@code owner} the textures in use.
 */
public final class ProfileLoadCallback implements ResultCallback {
    public final Object owner;
    public final Object layout;
    public final boolean refreshing;
    public final int count;

    @Override
    public void onResult(Object o) {
        Session session = (Session) o;
        ProfileFragment fragment = (ProfileFragment) this.owner;
        SwipeRefreshLayout layout = (SwipeRefreshLayout) this.layout;
        // Drops the result if the view was recreated (the layout no longer matches) or the
        // fragment is no longer added.
        if (fragment.refreshLayout != layout || !fragment.isAdded()) {
            return;
        }
        fragment.refreshing = false;
        // Holds the keepRefreshing value given to refreshProfile; a pull-to-refresh passes false,
        // so the spinner stops here.
        if (!this.refreshing) {
            layout.setRefreshing(false);
        }

        // For example, a load started at version 3 whose result arrives after a nickname edit
        // moved the version to 4 is ignored, so the edited value is kept.
        if (this.count == fragment.requestVersion) {
            User user = session.user;
            boolean changed = !user.nickname.equals(fragment.profile.nickname)
                    || !user.signature.equals(fragment.profile.signature)
                    || !user.avatar.equals(fragment.profile.avatar)
                    || !user.username.equals(fragment.profile.username);

            // The profile is replaced even when nothing shown changed, so fields that are not
            // compared, such as the user id, still take the server's value.
            fragment.profile = user;
            if (changed) {
                fragment.updateViews();
            }

            if (changed && fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).updateUser(user);
            }
        }
    }

    @Override
    public void onError(ApiException error) {
        ProfileFragment fragment = (ProfileFragment) this.owner;
        SwipeRefreshLayout layout = (SwipeRefreshLayout) this.layout;
        if (fragment.refreshLayout == layout && fragment.isAdded()) {
            fragment.refreshing = false;
            if (!this.refreshing) {
                layout.setRefreshing(false);
            }

            // Other errors only stop the spinner and leave the shown profile as it is.
            if (!error.isSessionExpired()) {
                return;
            }

            ProfileFragment.signOut(fragment);
        }
    }

    public ProfileLoadCallback(ProfileFragment owner, SwipeRefreshLayout layout, boolean refreshing, int count) {
        this.owner = owner;
        this.layout = layout;
        this.refreshing = refreshing;
        this.count = count;
    }

    public ProfileLoadCallback(String layout, String owner, int count, boolean refreshing) {
        this.layout = layout;
        this.count = count;
        this.owner = owner;
        this.refreshing = refreshing;
    }
}
