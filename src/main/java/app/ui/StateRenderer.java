/*
 * Applies one ShareState snapshot to a ConversationListFragment. It stores the state, then posts
 * or cancels the screen's refreshTask. It rebuilds the adapter's map from conversation id to seq
 * and submits a copy of the list. Finally it sets the refresh control, empty view, footer text,
 * retry button and adapter mode, reading and writing the screen's isStarted, isPending and
 * isRefreshing flags.
 */
package app.ui;

import android.view.View;

import androidx.annotation.NonNull;

import app.chat2.ChatSdkDispatcher;
import app.chat2.Conversation;
import app.chat2.DispatchTask3;
import app.chat2.ProtocolException;
import app.chat2.ShareState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class StateRenderer {

    public final ConversationListFragment screen;

    public StateRenderer(@NonNull ConversationListFragment screen) {
        this.screen = screen;
    }

    public void render(@NonNull ShareState state) {
        // Does nothing until the screen's adapter and refresh layout exist.
        if (screen.adapter == null || screen.refreshLayout == null) {
            return;
        }
        screen.state = state;
        if (state.loading && !state.stopped) {
            // While loading, refreshTask is posted once, 10 seconds out. isStarted stops repeat
            // posts and isPending suppresses the post. Any other state cancels the task, clears
            // both flags and resets the header title.
            if (!screen.isStarted && !screen.isPending) {
                screen.isStarted = true;
                screen.handler.postDelayed(screen.refreshTask, 10000);
            }
        } else {
            screen.handler.removeCallbacks(screen.refreshTask);
            screen.isStarted = false;
            screen.isPending = false;
            if (screen.header != null) {
                screen.header.setTitle(2131820831);
            }
        }
        List<Conversation> items = state.items;
        boolean empty = items.isEmpty();
        ConversationAdapter adapter = screen.adapter;
        HashMap<String, String> oldIds = adapter.idMap;
        HashMap<String, String> snapshot = new HashMap<>();
        // Seq text is trimmed and whitespace runs are collapsed, so " 12  3 " maps to "12 3".
        // Blank or missing seqs are left out of the map.
        for (Conversation item : items) {
            String seq = ChatSdkDispatcher.loadConversationSeq(item);
            if (seq != null && !(seq = seq.trim()).isEmpty()) {
                seq = seq.replaceAll("\\s+", " ");
            } else {
                seq = "";
            }
            if (!seq.isEmpty()) {
                snapshot.put(item.conversationId, seq);
            }
        }
        // The new map is installed before submitList, and the old map is handed to the completion
        // task.
        adapter.idMap = snapshot;
        adapter.submitList(new ArrayList<>(items), new DispatchTask3(adapter, 13, oldIds));
        screen.refreshLayout.setEnabled(state.refreshable && !state.busy);
        // The spinner needs both the screen's flag and the state; once the state stops refreshing,
        // the flag is reset.
        if (!state.refreshing) {
            screen.isRefreshing = false;
        }
        screen.refreshLayout.setRefreshing(
                screen.isRefreshing && state.refreshing);
        // The empty view, footer and retry button start hidden on each pass and are shown below
        // only as needed.
        screen.emptyView.setVisibility(View.GONE);
        ViewFlasher.hide(screen.footerText);
        screen.retryButton.setVisibility(View.GONE);
        ProtocolException error = state.error;
        // Category 4 errors are kept out of visibleError, so they never reach the footer or mode
        // 3. With an empty list they get their own text and the retry button.
        ProtocolException visibleError = error != null
                && error.code.category == 4
                ? null : error;
        int loadMode = state.status;
        if (!state.busy && empty) {
            screen.emptyView.setVisibility(View.VISIBLE);
            if (error != null
                    && error.code.category == 4) {
                screen.emptyText.setText(2131820748);
                screen.retryButton.setVisibility(View.VISIBLE);
            } else if (visibleError == null) {
                screen.emptyText.setText(2131820800);
            } else {
                screen.emptyText.setText(
                        ConversationListFragment.errorToStringRes(visibleError));
                screen.retryButton.setVisibility(
                        visibleError.code.category == 4
                                ? View.VISIBLE : View.GONE);
            }
        } else if (!empty && visibleError != null && loadMode != 3) {
            screen.footerText.setText(ConversationListFragment.errorToStringRes(visibleError));
            ViewFlasher.showBriefly(screen.footerText);
        }
        if (state.finished) {
            adapter.setMode(2);
        } else if (loadMode == 3 && visibleError != null) {
            adapter.setMode(3);
        } else {
            adapter.setMode(1);
        }
    }
}
