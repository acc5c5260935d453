package app.ui;

import java.util.List;

import app.chat.ChatListener;

public final class ChatScrollBridge implements ChatListener, ShareCallback, androidx.activity.result.b_2 {
    public final ItemListFragment host;

    public ChatScrollBridge(ItemListFragment host) {
        this.host = host;
    }

    @Override
    public final void a(Object object) {
        androidx.activity.result.a_2 mediaResult = (androidx.activity.result.a_2)object;
        this.host.getClass();
        // Only a result code of -1 (RESULT_OK) triggers a refresh, and only while G is non-null
        // and w() is false.
        if(mediaResult.a == -1 && this.host.G != null && !this.host.w()) {
            this.host.requestRefresh(true);
        }

    }

    @Override
    public final void onSelected(String id) {
        if(this.host.adapter != null && this.host.layoutManager != null && this.host.recyclerView != null) {
            List adapterItems = this.host.adapter.snapshot.items;
            int positionById = -1;

            // Only type 3 messages with a matching id count. With no match, nothing scrolls.
            for(int index = 0; index < adapterItems.size(); ++index) {
                ChatMessage message = (ChatMessage)adapterItems.get(index);
                if(message.type == 3 && id.equals(message.id)) {
                    positionById = index;
                    break;
                }
            }

            if(positionById == -1) {
                return;
            }

            this.host.recyclerView.k0();
            // Scrolls to the position one past the matched message, with offset 0.
            this.host.layoutManager.W0(positionById + 1, 0);
        }

    }

    @Override
    public final void onSearchCleared() {
        this.host.requestRefresh(false);
    }
}
