/*
 * Routes three callbacks to one ItemListFragment: an activity result, a pull-to-refresh gesture
 * and a selection by id. A result and a pull gesture both end in host.requestRefresh. A result
 * passes true, and only when it succeeded while the host has a view and is not hidden. A pull
 * passes false. A selection scrolls the host's list to the row after the matching item.
 */
package app.ui;

import java.util.List;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ChatScrollBridge implements SwipeRefreshLayout.OnRefreshListener, ShareCallback, androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult> {
    public final ItemListFragment host;

    public ChatScrollBridge(ItemListFragment host) {
        this.host = host;
    }

    @Override
    public final void onActivityResult(androidx.activity.result.ActivityResult mediaResult) {
        this.host.getClass();
        // -1 is Activity.RESULT_OK. A cancelled result, a hidden host or a host without a view
        // triggers nothing.
        if(mediaResult.getResultCode() == -1 && this.host.getView() != null && !this.host.isHidden()) {
            this.host.requestRefresh(true);
        }

    }

    @Override
    public final void onSelected(String id) {
        if(this.host.adapter != null && this.host.layoutManager != null && this.host.recyclerView != null) {
            List adapterItems = this.host.adapter.getCurrentList();
            int positionById = -1;

            for(int index = 0; index < adapterItems.size(); ++index) {
                ChatMessage message = (ChatMessage)adapterItems.get(index);
                // Only items of type 3 whose title equals the id match, and the first match wins.
                // An id with no match leaves the list where it is.
                if(message.type == 3 && id.equals(message.title)) {
                    positionById = index;
                    break;
                }
            }

            if(positionById == -1) {
                return;
            }

            this.host.recyclerView.stopScroll();
            // Scrolls to the row after the match with its top at offset 0. For example, a match at
            // index 4 brings index 5 to the top. stopScroll first halts any fling so it cannot
            // move the list afterwards.
            this.host.layoutManager.scrollToPositionWithOffset(positionById + 1, 0);
        }

    }

    @Override
    public final void onRefresh() {
        this.host.requestRefresh(false);
    }
}
