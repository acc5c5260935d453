package app.dispatch;

import com.melnobex.host.R;

import app.chat2.ConfigHolder;
import app.chat2.FriendRequestCenter;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.Validators;
import app.ui.QrScanFragment;
import app.ui.UserProfileFragment;
import app.ui.ViewUtils;

/**
 * Result of looking up the user a scanned friend card names: the found user's profile replaces
 * the scanner in its container; no such user or a failure shows a toast and scanning resumes.
 * The lookup's friend-request session is closed either way.
 */
public final class UserLookupCallback implements ResultCallback3 {
    public final QrScanFragment fragment;
    public final FriendRequestCenter session;
    public final int containerId;

    public UserLookupCallback(QrScanFragment fragment, FriendRequestCenter session, int containerId) {
        this.fragment = fragment;
        this.session = session;
        this.containerId = containerId;
    }

    /** Closes the session, clearing it from the scanner unless a later lookup replaced it. */
    public final void release() {
        if (fragment.activeSession == session) {
            fragment.activeSession = null;
        }
        session.close();
    }

    @Override
    public final void onResult(Object result) {
        release();
        if (!fragment.isAdded()) {
            return;
        }
        ConfigHolder lookup = (ConfigHolder) result;
        if (lookup.config == null) {
            fragment.showToast(R.string.search_user_not_found);
            fragment.resumeScanning();
            return;
        }
        ViewUtils.replaceFragment(fragment.getParentFragmentManager(), containerId,
                UserProfileFragment.ofProfile(Validators.SourceType.QR, lookup.config), "popo-profile", false);
    }

    @Override
    public final void onFailure(ProtocolException error) {
        release();
        if (!fragment.isAdded()) {
            return;
        }
        fragment.showToast(ViewUtils.getErrorMessageRes(error));
        fragment.resumeScanning();
    }
}
