package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.SocialNotice;

/**
 * Result of answering a notice from its row in NoticeListFragment (NoticeActionListener). The
 * notice's id stays in readIds while the answer is in flight, which disables the row's button.
 */
public final class NoticeRespondCallback implements ResultCallback3 {
    public final NoticeListFragment fragment;
    public final SocialNotice notice;

    public NoticeRespondCallback(NoticeListFragment fragment, SocialNotice notice) {
        this.fragment = fragment;
        this.notice = notice;
    }

    /**
     * The server returns the answered notice, which replaces the row's.
     */
    @Override
    public final void onResult(Object result) {
        fragment.readIds.remove(notice.noticeId);
        fragment.applyNotice(QueuedCancel.noticeOf(result));
    }

    @Override
    public final void onFailure(ProtocolException error) {
        fragment.readIds.remove(notice.noticeId);
        fragment.updateUi();
        Context context = fragment.getContext();
        if (context != null) {
            Toast.makeText(context, ViewUtils.getErrorMessageRes(error), Toast.LENGTH_SHORT).show();
        }
    }
}
