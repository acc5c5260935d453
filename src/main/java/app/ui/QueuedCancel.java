package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.chat2.CodedValue;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.RoleEntry;
import app.chat2.SocialNotice;

/**
 * Result of a NoticeDetailFragment request. kind 0: the notice was loaded; any other kind: the
 * answer (accept / reject) was sent and the server returned the updated notice.
 */
public final class QueuedCancel implements ResultCallback3 {
    public final NoticeDetailFragment fragment;
    public final int kind;

    public QueuedCancel(NoticeDetailFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onResult(Object result) {
        SocialNotice notice = noticeOf(result);
        if (kind == 0) {
            fragment.loading = false;
        } else {
            fragment.submitting = false;
        }
        fragment.loadError = null;
        fragment.notice = ViewUtils.pickBetterCandidate(fragment.notice, notice);
        fragment.refreshViews();
    }

    /**
     * A failed load shows the error page; a failed answer keeps the notice, re-enables the buttons
     * and shows a toast.
     */
    @Override
    public final void onFailure(ProtocolException error) {
        if (kind == 0) {
            fragment.loading = false;
        } else {
            fragment.submitting = false;
        }
        fragment.loadError = error;
        fragment.refreshViews();
        if (kind != 0) {
            Context context = fragment.getContext();
            if (context != null) {
                Toast.makeText(context, ViewUtils.getErrorMessageRes(error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The notice of a friend-request reply. The client delivers it bare or paired with the unread
     * notice count it applied to the home badge (RoleEntry, CodedValue).
     */
    public static SocialNotice noticeOf(Object result) {
        if (result instanceof RoleEntry) {
            return ((RoleEntry) result).scope;
        }
        if (result instanceof CodedValue) {
            return ((CodedValue) result).value;
        }
        return (SocialNotice) result;
    }
}
