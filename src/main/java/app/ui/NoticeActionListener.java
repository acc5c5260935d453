/*
 * Handles the two per-item buttons of a notice list, bound to one SocialNotice. Action 0 accepts
 * the notice through the fragment's FriendRequestCenter: the id is added to the fragment's readIds
 * set before the request, and the set doubles as the in-progress marker that the UI redraws from.
 * Any other action opens a detail fragment for the notice in the fragment's own container, or
 * shows a toast when that container id is -1 or 0.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.chat2.CacheStore;
import app.chat2.FriendRequestCenter;
import app.chat2.ProtocolException;
import app.chat2.SocialNotice;

import java.util.HashSet;

public final class NoticeActionListener implements View.OnClickListener {
    public final int action;
    public final NoticeListFragment fragmentRef;
    public final SocialNotice notice;

    public NoticeActionListener(NoticeListFragment fragmentRef, SocialNotice notice, int action) {
        this.action = action;
        this.fragmentRef = fragmentRef;
        this.notice = notice;
    }

    @Override
    public final void onClick(View view) {
        if (action == 0) {
            NoticeListFragment fragment = fragmentRef;
            FriendRequestCenter center = fragment.session;
            if (center == null || !notice.canAccept) return;
            HashSet readIds = fragment.readIds;
            String id = notice.noticeId;
            // A repeat click for a notice already in readIds stops here, so the same notice is
            // never accepted twice while the first request is pending.
            if (!readIds.add(id)) return;
            // Redrawn before the request, so the item shows its new state at once.
            fragment.updateUi();
            try {
                NoticeRespondCallback store = new NoticeRespondCallback(fragment, notice);
                // Response code 1 is sent with a callback that receives the fragment and the
                // notice.
                center.respondToNotice(id, 1, store);
            } catch (ProtocolException exc) {
                // On failure the id is removed again and the UI redrawn, so the item can be tapped
                // once more. The toast is shown only while the fragment is attached to a context.
                readIds.remove(id);
                fragment.updateUi();
                int errRes = ViewUtils.getErrorMessageRes(exc);
                Context ctx = fragment.getContext();
                if (ctx != null) {
                    Toast.makeText(ctx, errRes, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            NoticeListFragment fragment = fragmentRef;
            // Marks the list for refreshing, set before the detail screen opens.
            fragment.pendingRefresh = true;
            String id = notice.noticeId;
            app.ui.NoticeDetailFragment detailFrag = new app.ui.NoticeDetailFragment();
            Bundle args = new Bundle();
            args.putString("popo.notice_id", id);
            detailFrag.setArguments(args);
            // The detail fragment replaces this fragment in the container it occupies, so the list
            // fragment's own id serves as the container id.
            int containerId = fragment.getId();
            if (containerId == -1 || containerId == 0) {
                Context ctx = fragment.getContext();
                if (ctx != null) {
                    Toast.makeText(ctx, (int) 2131820842, Toast.LENGTH_SHORT).show();
                }
            } else {
                ViewUtils.replaceFragment(fragment.getParentFragmentManager(), containerId, detailFrag, "popo-friend-request-detail", false);
            }
        }
    }
}
