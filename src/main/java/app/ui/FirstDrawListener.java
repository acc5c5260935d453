/*
 * Runs on every pre-draw pass and decides when a ConversationFragment first presents its message
 * list. Until the search state is active and loaded, the session tail is current, the adapter has
 * rendered that exact state, and the list is laid out, idle and showing the latest message, it
 * returns and waits for a later pass. Once all of those hold, it sets entryPresented, calls
 * removePreDrawListener, makes the list visible, updates the banner and marks visible messages
 * read. All coordination happens through fields on the fragment, and every path returns true, so
 * drawing itself is never cancelled.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import app.chat2.Conversation;
import app.chat2.ConversationSession;
import app.chat2.ConversationSnapshot3;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;
import app.compat.CompatHelper;

public final class FirstDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ConversationFragment owner;
    public final View view;

    public FirstDrawListener(ConversationFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        ConversationFragment c = this.owner;
        View v = this.view;
        // Acts only while this listener's view is still the fragment's root, entry is pending but
        // not yet presented, and every list and session part is present.
        if (c.rootView == v && c.entryPending
                && !c.entryPresented
                && c.rootView != null && c.messageList != null
                && c.messageAdapter != null
                && c.messageLayoutManager != null
                && c.session != null) {
            SearchSnapshot state = c.state;
            if (state == null || !state.active || !state.isLoaded()) {
                return true;
            }
            // Holds the first draw while the session knows a newer conversation tail than the cached snapshot.
            tailCheck:
            if (!c.entryReady && state.pinned && state.attached) {
                ConversationSession m = c.session;
                ConversationSnapshot3 snapshot;
                // Reads the snapshot under the session lock. If the session state is inactive, the
                // break skips the tail check entirely and presentation goes on.
                synchronized (m.lock) {
                    if (!m.state.active) break tailCheck;
                    snapshot = m.state.snapshot;
                }
                if (snapshot != null && snapshot.isLoaded()) {
                    if (snapshot.syncing) {
                        return true;
                    }
                    Conversation local = snapshot.conversation;
                    Conversation mirror = m.session.getConversation(m.conversationId);
                    // Defers presentation when the helper ranks the session's lastSeq above the
                    // cached conversation's lastSeq, meaning a result greater than 0.
                    if (local != null && mirror != null
                            && CompatHelper.compareByLengthThenValue(
                            mirror.lastSeq, local.lastSeq) > 0) {
                        return true;
                    }
                }
            }
            SearchSnapshot last = c.lastRenderedState;
            // Compares by reference, so the adapter must have rendered this very snapshot. The
            // list must also have a non-zero size and no pending layout, animation or adapter
            // updates.
            if (last == null || last.getItems() != state.getItems()
                    || last.getVisibleItems() != state.getVisibleItems()
                    || last.getSource() != state.getSource()
                    || c.messageList.getWidth() <= 0
                    || c.messageList.getHeight() <= 0
                    || c.messageList.isLayoutRequested()
                    || c.messageList.isAnimating()
                    || c.messageList.hasPendingAdapterUpdates()) {
                return true;
            }
            // An empty adapter skips this step. Otherwise it scrolls to the latest message without
            // animation and waits for the next pass to confirm that it is visible.
            if (c.messageAdapter.items.size() > 0 && !c.isLatestVisible()) {
                c.scrollToLatestMessage(false);
                return true;
            }
            // Set before anything else so that later passes fail the guard at the top and the
            // entry work runs only once.
            c.entryPresented = true;
            c.removePreDrawListener();
            c.messageList.setVisibility(0);
            if (!c.entryReady) {
                c.session.refreshing = true;
            }
            c.updateBanner(state);

            c.markVisibleMessagesRead();
            if (c.scrollRestorePending) {
                // Posted so that the scroll restore runs after the current pre-draw pass rather
                // than inside it.
                c.messageList.post(c.restoreScrollRunnable);
            }
            // entryPending clears only when entryReady. Following the latest re-anchors unless the
            // window already reaches the latest message, and failures are ignored.
            if (c.entryReady) {
                c.entryPending = false;
                if (c.session != null && c.followingLatest && !state.reachesLatest()) {
                    try { c.session.returnToLatest(); }
                    catch (ProtocolException ignored) {}
                }
            }
            return true;
        }
        return true;
    }
}
