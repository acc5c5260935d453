/*
 * Deferred UI work for a ConversationFragment that reads and writes the fragment's fields
 * directly. The kind fixed at construction picks one branch per run: restart the dismiss task,
 * open the group member picker for a just-typed '@', refresh composer or title, finish a pending
 * scroll restore, or scroll to the bottom. Most branches recheck the fragment's state at run time,
 * so a stale post whose condition no longer holds does nothing.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.chat2.Conversation;
import app.chat2.ConversationSession;
import app.chat2.SearchSnapshot;
import app.chat2.MemberRole;

import java.util.Collections;

/**
 * Runnable posted by {@link ConversationFragment}; {@link #kind} selects the action.
 */
public final class DelayedAction implements Runnable {
    /** 0 = restart the dismiss runnable, 1 = open the mention picker, 2 = composer state,
     *  3 = title, 4 = scroll-restore completion check, other = scroll to bottom. */
    public final int kind;
    public final ConversationFragment target;

    public DelayedAction(ConversationFragment t, int k) { target = t; kind = k; }

    @Override public void run() {
        var t = target;
        switch (kind) {
            case 0 -> {
                Handler handler = t.handler;
                DismissRunnable task = t.dismissRunnable;
                // Removing any queued copy first keeps the task from also running later; the flags
                // and the 5000 ms delay are reset before the task is run directly.
                handler.removeCallbacks(task);
                t.dismissPending = false;
                t.dismissDelayMs = 5000L;
                task.run();
            }
            case 1 -> {
                // Skipped while the picker is already open, with no input field, or with mentions
                // disabled.
                if (!t.mentionPickerOpen && t.inputField != null && t.mentionEnabled) {
                    int atIndex = t.mentionAtIndex;
                    // handledMentionPosition holds the '@' index the picker last opened for, so a
                    // repeated post for the same index does nothing; a negative index still passes
                    // and is cleared further down.
                    if (atIndex < 0 || atIndex != t.handledMentionPosition) {
                        FragmentManager fragmentManager = t.getParentFragmentManager();
                        boolean canMentionAll = false;
                        // Do nothing while the member picker is already on the back stack.
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                            if ("popo-group-member-picker".equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                                return;
                            }
                        }
                        CharSequence text = t.inputField.getText();
                        int index = t.mentionAtIndex;
                        // The stored index must still point at an '@' in the current text, since
                        // edits after the post may have moved or removed it.
                        if (index >= 0 && index < text.length() && text.charAt(t.mentionAtIndex) == '@') {
                            SearchSnapshot state = t.state;
                            Conversation conversation = state == null ? null : state.getSource();
                            // Only a conversation of type 2 gets the picker; anything else falls
                            // through to clearing mentionAtIndex.
                            if (conversation != null && conversation.type == 2) {
                                int containerId = t.containerId;
                                // A containerId of -1 or 0 leaves no place to put the picker
                                // fragment.
                                if (containerId != -1 && containerId != 0) {
                                    t.mentionPickerOpen = true;
                                    // Recording the index as both anchor and handled position
                                    // marks this '@' as served before the keyboard and panels are
                                    // hidden.
                                    t.anchorIndex = t.handledMentionPosition = t.mentionAtIndex;
                                    t.hideKeyboard();
                                    t.hidePanels();
                                    FragmentManager manager = t.getParentFragmentManager();
                                    String conversationId = conversation.targetId;
                                    String title = t.getString(2131821154);
                                    SelectionState options = new SelectionState(3);
                                    ConversationSession session = t.session;
                                    if (session != null) {
                                        // Owners and admins may mention everyone.
                                        synchronized (session.lock) {
                                            Conversation current = session.state.getSource();
                                            // The role only counts when read under session.lock
                                            // from an active session still on a type 2
                                            // conversation; otherwise canMentionAll stays false.
                                            if (session.state.active && current != null && current.type == 2) {
                                                MemberRole role = current.groupRole;
                                                canMentionAll = role == MemberRole.OWNER || role == MemberRole.ADMIN;
                                            }
                                        }
                                    }
                                    options.allowEveryone = canMentionAll;
                                    // The signed-in user's own id is excluded from the members
                                    // offered.
                                    Collections.addAll(options.excludedIds, (String) state.currentUser.userId);
                                    options.maxCount = Math.max(1, 50);
                                    // Added to the back stack under the same name the loop above
                                    // checks, which is what keeps a second picker from opening.
                                    ViewUtils.replaceFragment(manager, containerId,
                                            GroupMemberPickerFragment.newInstance(conversationId, title,
                                                    "popo.group-member-picker-result", options),
                                            "popo-group-member-picker", true);
                                    return;
                                }
                            }
                        }
                        // Reached whenever a check after the back-stack loop fails, for example
                        // text "hi@" edited to "hi": index 2 is no longer below length 2, so the
                        // pending mention is dropped.
                        t.mentionAtIndex = -1;
                    }
                }
            }
            case 2 -> { if (t.state != null && t.inputField != null) t.updateComposerState(t.state); }
            case 3 -> { if (t.state != null && t.titleView != null) t.updateTitle(t.state); }
            // The restore counts as finished only when the list is visible, any entry wait is
            // over, and no adapter update, layout pass, jump or anchor is still pending; otherwise
            // this run does nothing.
            case 4 -> { if (t.scrollRestorePending && t.messageList != null
                    && t.messageList.getVisibility() == View.VISIBLE
                    && (!t.entryPending || t.entryReady)
                    && !t.messageList.hasPendingAdapterUpdates()
                    && !t.messageList.isLayoutRequested()
                    && !t.hasPendingJump()
                    && t.pendingAnchor == null) {
                // Cleared first, so a later post of this kind finds nothing to do.
                t.scrollRestorePending = false;
                t.markVisibleMessagesRead();
                // A direction of 0 passes both tests and loads both ways; negative loads only
                // older, positive only newer.
                if (t.lastScrollDirection <= 0) t.loadOlderIfNeeded();
                if (t.lastScrollDirection >= 0) t.loadNewerIfNeeded();
            } }
            default -> t.scrollToBottom();
        }
    }
}
