/*
 * Routes each click from the conversation screen to one action, picked by the integer given at
 * construction and read by the switch in onClick. Most cases read the fragment's current
 * SearchSnapshot and ConversationSession and then call back into the fragment or the session. The
 * fields that decide each outcome are panel mode, voice mode, canSend and containerId. Session
 * calls that can throw ProtocolException are wrapped so that a failure turns into a toast whose
 * text comes from ConversationFragment.errorMessageRes. Two private helpers handle clearing the
 * quoted user and retrying a load.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat2.Conversation;
import app.chat2.ConversationSession;
import app.chat2.ConversationDescription;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;
import app.chat2.ReplyRef;
import app.chat2.ArgChecks;

import java.util.Objects;

public final class ChatActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 12 have their own cases, and any other value
     * falls to the default case, which jumps to new or latest messages.
     */
    public final int action;
    public final ConversationFragment owner;

    public ChatActionListener(ConversationFragment owner, int i) {
        action = i;
        this.owner = owner;
    }

    /** Clears the quoted user of a ready session and rebuilds its state. */
    private final void clearPendingSend(View view) {
        // A missing session makes the click a no-op. The check and the clear happen under
        // session.lock, so another thread cannot see quotedUser cleared while state is still the
        // old one.
        ConversationSession session = owner.session;
        if (session == null) return;
        synchronized (session.lock) {
            if (!session.state.active) return;
            if (session.quotedUser == null) return;
            session.quotedUser = null;
            session.state = session.rebuildState();
        }
        // Called after the synchronized block ends, so listeners run without the session lock held
        // and only when a quote was actually cleared.
        session.notifyListeners();
    }

    /** Retries the message load that matches the current state. */
    private final void retryMessages(View view) {
        ConversationFragment fragment = owner;
        ConversationSession session = fragment.session;
        // The fragment's snapshot picks what to retry. For example, total 2 reloads older messages
        // and total 3 reloads newer ones.
        SearchSnapshot state = fragment.state;
        if (session == null || state == null) return;
        try {
            int total = state.total;
            if (total == 2) {
                session.loadOlder();
            } else if (total == 3) {
                session.loadNewer();
            } else {
                int searchState;
                String anchorId;
                // For every other snapshot value, the live session state and anchor are read
                // together under the lock. Example: state 4 with an anchor id re-jumps to that
                // message, state 5 returns to latest, and anything else, including 4 without an
                // anchor, refreshes.
                synchronized (session.lock) {
                    session.requireActiveChat("Retrying messages");
                    searchState = session.state.total;
                    anchorId = session.anchorMessageId;
                }
                if (searchState == 4 && anchorId != null) {
                    session.jumpToMessage(anchorId);
                } else if (searchState == 5) {
                    session.returnToLatest();
                } else {
                    session.refreshMessages();
                }
            }
        } catch (ProtocolException exc) {
            // Any ProtocolException from the calls above, including the active-chat check, ends
            // here as a toast and not as a crash.
            fragment.showToastRes(ConversationFragment.errorMessageRes(exc));
        }
    }

    @Override
    public final void onClick(View view) {
        ConversationFragment fragment = owner;
        switch (action) {
            case 0:
                fragment.handlePrimaryClick();
                break;
            case 1: {
                SearchSnapshot state2 = fragment.state;
                // The quoted message is jumped to. Nothing happens without a quote.
                ReplyRef searchResultData = state2 == null ? null : state2.quote;
                if (searchResultData != null) {
                    String query = searchResultData.messageId;
                    // Panels are reset to mode 1 and the keyboard hidden before the search query
                    // is applied, so the jump shows the message list.
                    fragment.setPanelMode(1, false);
                    fragment.hideKeyboard();
                    fragment.applySearchQuery(query);
                }
                break;
            }
            case 2:
                clearPendingSend(view);
                break;
            case 3: {
                // A fragment that cannot send ignores the attachment button entirely.
                if (!fragment.canSend) break;
                int imageEnabled = ImFacade.canSendImage() ? 1 : 0;
                int videoEnabled = ImFacade.canSendVideo() ? 1 : 0;
                int fileEnabled = ImFacade.canSendFile() ? 1 : 0;
                int contactCardEnabled = ImFacade.canSendContactCard() ? 1 : 0;
                boolean voiceCallEnabled = ImFacade.canStartVoiceCall();
                boolean videoCallEnabled = ImFacade.canStartVideoCall();
                SearchSnapshot state2 = fragment.state;
                Conversation source = state2 == null ? null : state2.getSource();
                int callEnabled;
                // A call option counts only for type 1 conversations where voice or video calls
                // are allowed. Group or unknown sources never add it.
                if (source != null && source.type == 1 && (voiceCallEnabled || videoCallEnabled)) {
                    callEnabled = 1;
                } else {
                    callEnabled = 0;
                }
                // Several attachment options: toggle the function panel; a single one opens directly.
                if (imageEnabled + videoEnabled + fileEnabled + contactCardEnabled + callEnabled > 1) {
                    // Voice mode is left first so the function panel does not appear over the
                    // voice input.
                    if (fragment.voiceMode) {
                        fragment.setVoiceMode(false, false);
                    }
                    int panelMode = fragment.panelMode;
                    if (panelMode != 3) {
                        if (fragment.canSend && fragment.canOpenFunctionPanel()) {
                            fragment.setPanelMode(3, false);
                        }
                    } else if (panelMode == 3 || fragment.getActivePanel() == fragment.functionPanel) {
                        fragment.setPanelMode(1, false);
                    }
                } else if (imageEnabled != 0) {
                    fragment.openImagePicker();
                } else if (videoEnabled != 0) {
                    fragment.openVideoPicker();
                } else if (fileEnabled != 0) {
                    String[] mimeTypes = {"*/*"};
                    fragment.filePickerLauncher.launch(mimeTypes);
                } else if (contactCardEnabled != 0) {
                    fragment.openContactCardPicker();
                } else if (callEnabled != 0) {
                    fragment.showCallOptions();
                }
                break;
            }
            case 4: {
                boolean voiceMode = fragment.voiceMode;
                // The second argument carries the mode being left, and the first flips it.
                fragment.setVoiceMode(!voiceMode, voiceMode);
                break;
            }
            case 5:
                if (fragment.canSend && ImFacade.canSendEmoji()) {
                    // Mode 2 is the emoji panel here, so a second tap hides it. Showing it first
                    // leaves voice mode, the same as the attachment panel does.
                    if (fragment.panelMode == 2) {
                        fragment.setEmojiPanelVisible(false);
                    } else {
                        if (fragment.voiceMode) {
                            fragment.setVoiceMode(false, false);
                        }
                        fragment.setEmojiPanelVisible(true);
                    }
                }
                break;
            case 6:
                // Back with no panel open is passed to the activity's back dispatcher. With any
                // panel open it only collapses to mode 1, so the first press never leaves the
                // screen.
                if (fragment.panelMode == 1 && fragment.getActivePanel() == null) {
                    fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                } else {
                    fragment.setPanelMode(1, false);
                }
                break;
            case 7: {
                SearchSnapshot state = fragment.state;
                Conversation thread = state == null ? null : state.getSource();
                if (thread != null) {
                    int containerId = fragment.containerId;
                    // Both -1 and 0 count as "no container". The fragment then cannot host the
                    // profile screen, and a toast is shown in its place.
                    if (containerId != -1 && containerId != 0) {
                        fragment.closePanels();
                        fragment.hideKeyboard();
                        FragmentManager fragmentManager = fragment.getParentFragmentManager();
                        String sourceConversationId = fragment.conversationId;
                        int type = thread.type;
                        ArgChecks.checkNotNull(type, "type");
                        String qrCodeData = thread.targetId;
                        // Throws NullPointerException when the fragment has no conversation id,
                        // before any fragment is created.
                        Objects.requireNonNull(sourceConversationId, "sourceConversationId");
                        Fragment dest;
                        // Type 2 opens group info keyed by the target id. Every other type opens a
                        // user profile with the target id and the source conversation id, and the
                        // back-stack tag follows the same split.
                        if (type == 2) {
                            dest = new GroupInfoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("popo.group-id", qrCodeData);
                            dest.setArguments(bundle);
                        } else {
                            dest = UserProfileFragment.newInstance(2, qrCodeData, sourceConversationId);
                        }
                        ViewUtils.replaceFragment(fragmentManager, containerId, dest, type == 2 ? "popo-group-profile" : "popo-profile", false);
                    } else {
                        fragment.showToastRes(2131820842);
                    }
                }
                break;
            }
            case 8: {
                SearchSnapshot state = fragment.state;
                Conversation thread = state == null ? null : state.getSource();
                // The announcement opens only for type 2 conversations with an unread announcement
                // and announcement text. Without a container, nothing happens.
                if (thread != null && thread.type == 2 && thread.announcementUnread) {
                    ConversationDescription group = thread.group;
                    if ((group != null ? group.announcement : null) != null) {
                        int containerId = fragment.containerId;
                        if (containerId != -1 && containerId != 0) {
                            fragment.closePanels();
                            fragment.hideKeyboard();
                            FragmentManager fragmentManager = fragment.getParentFragmentManager();
                            String qrCodeData = thread.targetId;
                            Fragment dest = new app.ui.GroupInfoFragment2();
                            Bundle bundle = new Bundle();
                            bundle.putString("popo.group_id", qrCodeData);
                            dest.setArguments(bundle);
                            ViewUtils.replaceFragment(fragmentManager, containerId, dest, "popo-group-announcement", false);
                        }
                    }
                }
                break;
            }
            case 9:
                if (fragment.panelMode != 1 || fragment.getActivePanel() != null) {
                    fragment.setPanelMode(1, false);
                }
                break;
            case 10: {
                ConversationSession session = fragment.session;
                if (session != null && session.getState().active) {
                    try {
                        // An active session refreshes in place. Otherwise, including when there is
                        // no session, the whole conversation is loaded again.
                        fragment.session.refreshMessages();
                    } catch (ProtocolException localProtocolException) {
                        fragment.showToastRes(ConversationFragment.errorMessageRes(localProtocolException));
                    }
                } else {
                    fragment.loadConversation();
                }
                break;
            }
            case 11:
                retryMessages(view);
                break;
            case 12: {
                ConversationSession session = fragment.session;
                // Without a session or pending id the click does nothing. With one, the pending
                // message is found through the same search path as a quote.
                String pendingIds = session == null ? null : session.getPendingMessageId();
                if (pendingIds != null) {
                    fragment.applySearchQuery(pendingIds);
                }
                break;
            }
            default: {
                // Entry state, search query and last-seen id are cleared before any jump, so the
                // list is no longer tied to a search result.
                fragment.finishEntry();
                fragment.searchQuery = null;
                fragment.lastSeenMessageId = null;
                SearchSnapshot state5 = fragment.state;
                if (state5 != null && state5.newMessageCount > 0) {
                    ConversationSession session = fragment.session;
                    if (session != null) {
                        try {
                            String lastMessageId;
                            // The unread anchor is read and, when present, cleared with the count
                            // in one locked step, so the same anchor is used once. Example: anchor
                            // "m1" with 3 new messages leaves null and 0, then jumps to "m1".
                            synchronized (session.lock) {
                                session.requireActiveChat("Revealing new messages");
                                lastMessageId = session.unreadAnchorId;
                                if (lastMessageId != null) {
                                    session.unreadAnchorId = null;
                                    session.newMessageCount = 0;
                                }
                            }
                            // The returns skip the local scroll below, because the session drives
                            // the list position in these paths.
                            if (lastMessageId == null) {
                                session.returnToLatest();
                                return;
                            }
                            session.jumpToMessage(lastMessageId);
                            return;
                        } catch (ProtocolException localProtocolException2) {
                            fragment.showToastRes(ConversationFragment.errorMessageRes(localProtocolException2));
                            return;
                        }
                    }
                }
                // A window that doesn't reach the latest message also returns to latest through the
                // session. Only without a state or a session, or when the window reaches the latest
                // message, does the list scroll locally.
                if (state5 != null && !state5.reachesLatest()) {
                    ConversationSession session = fragment.session;
                    if (session != null) {
                        try {
                            session.returnToLatest();
                            return;
                        } catch (ProtocolException localProtocolException3) {
                            fragment.showToastRes(ConversationFragment.errorMessageRes(localProtocolException3));
                            return;
                        }
                    }
                }
                // The local path: follow the latest message, hide the new-messages button (8 is
                // View.GONE) and scroll without animation.
                fragment.setFollowingLatest(true);
                fragment.newMessagesButton.setVisibility(8);
                fragment.scrollToLatestMessage(false);
            }
        }
    }
}
