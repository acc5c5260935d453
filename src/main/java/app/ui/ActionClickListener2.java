/*
 * Routes a click on the notice detail screen to one of four actions, chosen by the action code
 * fixed at construction. Code 0 performs a back press and 1 reloads the notice. Code 2 opens the
 * group conversation for an accepted invitation and otherwise sends action 1. Any other code sends
 * action 2.
 */
package app.ui;

import android.view.View;

import app.chat2.ConversationDescription;
import app.chat2.SocialNotice;

import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final NoticeDetailFragment owner;
    public final int action;

    public ActionClickListener2(NoticeDetailFragment fragment, int action) {
        this.action = action;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                this.owner.loadNotice();
                return;
            case 2:
                NoticeDetailFragment fragment = this.owner;
                SocialNotice notice = fragment.notice;
                // An accepted group invitation opens the group conversation instead of answering again.
                if (notice != null && notice.isInvitation() && notice.status == 2) {
                    ConversationDescription group = notice.group;
                    String groupId = group == null ? null : group.groupId;
                    if (groupId != null) {
                        // The conversation id is the group id with a "group_" prefix, so group
                        // "42" opens "group_42".
                        String cvid = "group_".concat(groupId);
                        PopoNavigationActivity.openConversation(fragment, cvid, null, true);
                        return;
                    }
                    // An accepted invitation with no group id does nothing here; it does not fall
                    // through to sendAction.
                    return;
                }
                fragment.sendAction(1);
                return;
            default:
                this.owner.sendAction(2);
                return;
        }
    }
}
