/*
 * Runs one message context-menu action, chosen by actionId, against a single MessageItem through
 * its owning ConversationFragment. Each branch reads the fragment's current session, adapter and
 * id sets when run() is called, not when the action is built. The actions are: copy text, quote,
 * forward, resend, drop a failed message, recall and delete. Recall and delete put the message id
 * into a set on the fragment before calling the session, so a repeated tap while a request is in
 * flight sends no second request.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat2.ConversationSession;
import app.chat2.ImFacade;
import app.chat2.Message2;
import app.chat2.ProtocolException;

import java.util.HashSet;

public final class MenuAction implements Runnable {
    /**
     * Picks the branch in run(). Values 0 to 6 each have their own case, and any other value falls
     * to the default, which resends like case 3.
     */
    public final int actionId;
    public final MessageItem item;
    public final ConversationFragment owner;

    public MenuAction(ConversationFragment owner, MessageItem item, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0:
                String text = this.item.text;
                ConversationFragment owner = this.owner;
                // Fragment.getContext() returns null once the fragment is detached, and the copy
                // then does nothing, with no toast.
                Context m = owner.getContext();
                if (m != null) {
                    ClipboardManager clipboardManager = (ClipboardManager) m.getSystemService("clipboard");
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("message", text));
                        owner.showToastRes(2131820725);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Message2 message = this.item.message;
                ConversationFragment owner2 = this.owner;
                ConversationSession session = owner2.session;
                if (session != null) {
                    try {
                        // The quote is set on the session first, so a ProtocolException leaves
                        // voice mode and the panel as they were and only shows the mapped error
                        // toast.
                        session.quoteMessage(message);
                        if (owner2.voiceMode) {
                            owner2.setVoiceMode(false, false);
                        }
                        owner2.setPanelMode(1, true);
                        return;
                    } catch (ProtocolException error) {
                        owner2.showToastRes(ConversationFragment.errorMessageRes(error));
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                Message2 message2 = this.item.message;
                ConversationFragment owner3 = this.owner;
                // Forwarding stops here when the message type is not displayable or
                // ImFacade.canForward() reports false, before the container id is checked.
                if (!message2.type.isDisplayable() || !ImFacade.canForward()) {
                    owner3.showToastRes(2131820771);
                    return;
                } else if (owner3.containerId == -1 || owner3.containerId == 0) {
                    owner3.showToastRes(2131820842);
                    return;
                } else {
                    owner3.closePanels();
                    owner3.hideKeyboard();
                    Fragment fragment = new ForwardFragment();
                    Bundle args = new Bundle();
                    // The conversation id and message id are the only data passed to the forward
                    // screen, both through this arguments bundle.
                    args.putString("popo.forward.conversation_id", owner3.conversationId);
                    args.putString("popo.forward.mid", message2.messageId);
                    fragment.setArguments(args);
                    FragmentManager transaction = owner3.getParentFragmentManager();
                    int i = owner3.containerId;
                    String tag = "popo-forward";
                    ViewUtils.replaceFragment(transaction, i, fragment, tag, false);
                    return;
                }
            case 3:
                String mid = this.item.messageId;
                ConversationFragment owner4 = this.owner;
                owner4.resendMessage(mid);
                return;
            case 4:
                String mid2 = this.item.messageId;
                ConversationFragment owner5 = this.owner;
                ConversationSession session2 = owner5.session;
                if (session2 != null) {
                    // When the adapter is null, the local list is left alone but the failed
                    // message is still deleted from the session below.
                    ChatMessageAdapter adapter = owner5.messageAdapter;
                    if (adapter != null) {
                        adapter.expandedKeys.remove(mid2);
                        adapter.pinnedKeys.remove(mid2);
                        // Scans linearly for the item whose key matches, and yields -1 when none
                        // does. For example, with item keys [a, b] and key c, index reaches 2,
                        // which equals the size, so it becomes -1 and nothing is removed.
                        String key = ChatMessageAdapter.makeKey(mid2, null);
                        int index = 0;
                        while (true) {
                            if (index >= adapter.items.size()) {
                                index = -1;
                                break;
                            }
                            if (key.equals(adapter.getItem(index).key)) {
                                break;
                            }
                            index++;
                        }
                        if (index != -1) {
                            adapter.removeItem(index);
                        }
                    }
                    // The session delete runs after the row is already gone from the adapter, so a
                    // ProtocolException shows a toast but does not restore the row.
                    try {
                        session2.deleteFailedMessage(mid2);
                        return;
                    } catch (ProtocolException error2) {
                        owner5.showToastRes(ConversationFragment.errorMessageRes(error2));
                        return;
                    }
                } else {
                    return;
                }
            case 5:
                Message2 message3 = this.item.message;
                ConversationFragment owner6 = this.owner;
                ConversationSession session3 = owner6.session;
                if (session3 != null) {
                    String messageId = message3.messageId;
                    HashSet hashSet = owner6.pendingMessageIds;
                    // HashSet.add returns false when the id is already pending. A second recall
                    // tap then only shows a toast instead of sending another recall.
                    if (!hashSet.add(messageId)) {
                        owner6.showToastRes(2131820764);
                        return;
                    }
                    try {
                        session3.recallMessage(message3, new RemoveTaskCallback(owner6, messageId, 0));
                        return;
                    } catch (ProtocolException error3) {
                        // The id is taken out of the pending set again when recallMessage throws,
                        // so the user can retry the recall.
                        hashSet.remove(messageId);
                        owner6.showToastRes(ConversationFragment.errorMessageRes(error3));
                        return;
                    }
                } else {
                    return;
                }
            case 6:
                Message2 message4 = this.item.message;
                ConversationFragment owner7 = this.owner;
                ConversationSession session4 = owner7.session;
                if (session4 != null) {
                    String messageId2 = message4.messageId;
                    HashSet hashSet2 = owner7.unsentIds;
                    // A delete already in progress for this id is ignored without any toast,
                    // unlike the recall branch.
                    if (hashSet2.add(messageId2)) {
                        try {
                            session4.deleteMessage(message4, new RemoveTaskCallback(owner7, messageId2, 1));
                            return;
                        } catch (ProtocolException error4) {
                            hashSet2.remove(messageId2);
                            owner7.showToastRes(ConversationFragment.errorMessageRes(error4));
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                MessageItem messageItem = this.item;
                this.owner.resendMessage(messageItem.messageId);
                return;
        }
    }
}
