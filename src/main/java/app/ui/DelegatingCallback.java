/*
 * Forwards swipe-to-refresh and chat selection to a GroupMemberFragment; a selection scrolls the
 * picker to that chat's section only when a picker exists, the screen is unlocked and the search
 * query is empty.
 */
package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class DelegatingCallback implements SwipeRefreshLayout.OnRefreshListener, ShareCallback {
    public final GroupMemberFragment owner;

    public DelegatingCallback(GroupMemberFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSelected(String chatId) {
        if (owner.pickerView == null || owner.readOnly
                || !owner.searchQuery.isEmpty()) {
            return;
        }
        owner.pickerView.scrollToSection(chatId);
    }

    @Override
    public void onRefresh() {
        owner.onRefresh();
    }
}
