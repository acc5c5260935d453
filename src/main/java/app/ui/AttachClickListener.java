/*
 * Handles clicks on the attachment page, choosing behaviour by action code: 0 goes back, 1 shares
 * the file, and any other code opens it. When the file can't be opened locally but is remote and
 * has both a download manager and a request, the click starts a download and records pendingAction
 * (2 for share, 1 for open) so the follow-up can run later. While the remote download state has
 * kind 2, a share click is ignored and an open click cancels the download.
 */
package app.ui;

import android.net.Uri;
import android.view.View;

public final class AttachClickListener implements View.OnClickListener {
    public final int action;
    public final AttachFragment fragment;

    public AttachClickListener(AttachFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                fragment.getParentFragmentManager().popBackStack();
                return;
            case 1:
                // Share ignores the click outright in this state, unlike the open path, which
                // cancels.
                if (fragment.isRemote) {
                    DownloadState downloadState = fragment.downloadState;
                    if (downloadState != null && downloadState.kind == 2) {
                        return;
                    }
                }
                if (fragment.canOpen()) {
                    Uri uri = fragment.resolveUri();
                    if (uri != null) {
                        // The result of shareFile is passed to the fragment along with true.
                        fragment.showOpenResult(
                                FileShareUtils.shareFile(fragment.requireContext(), uri, fragment.fileName, fragment.mimeType),
                                true);
                    }
                } else if (fragment.isRemote && fragment.downloadManager != null && fragment.downloadRequest != null) {
                    fragment.pendingAction = 2;
                    fragment.downloadManager.start(fragment.downloadRequest);
                } else {
                    fragment.showError(1);
                }
                return;
            default:
                if (fragment.isRemote) {
                    DownloadState downloadState = fragment.downloadState;
                    if (downloadState != null && downloadState.kind == 2) {
                        // pendingAction is cleared before the cancel so no open runs once the
                        // download stops.
                        fragment.pendingAction = 0;
                        fragment.downloadManager.cancel(fragment.downloadRequest);
                        return;
                    }
                }
                if (fragment.canOpen()) {
                    fragment.openFile();
                } else if (fragment.isRemote && fragment.downloadManager != null && fragment.downloadRequest != null) {
                    fragment.pendingAction = 1;
                    fragment.downloadManager.start(fragment.downloadRequest);
                } else {
                    // Reached when the file is neither openable nor downloadable, including a
                    // remote file with no manager or request.
                    fragment.showError(1);
                }
        }
    }
}
