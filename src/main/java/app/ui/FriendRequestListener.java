package app.ui;

import app.chat2.SocialNotice;

/**
 * Receives the notices a FriendRequestCenter reports (new or changed friend requests, group join
 * requests and invitations) on the main thread. kind picks the screen: 0 NoticeDetailFragment, any
 * other value NoticeListFragment.
 */
public final class FriendRequestListener {
    public final int kind;
    public final Object fragment;

    public FriendRequestListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    /**
     * The detail screen takes the notice only when it is the one shown, and keeps the newer of the
     * two; the list screen merges it into its rows.
     */
    public final void onNotice(SocialNotice notice) {
        if (kind == 0) {
            NoticeDetailFragment detail = (NoticeDetailFragment) fragment;
            if (!notice.noticeId.equals(detail.noticeId)) {
                return;
            }
            detail.notice = ViewUtils.pickBetterCandidate(detail.notice, notice);
            detail.refreshViews();
            return;
        }
        ((NoticeListFragment) fragment).applyNotice(notice);
    }
}
