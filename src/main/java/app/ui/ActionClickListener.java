/*
 * Routes a click to one action chosen by kind: thirteen numbered cases (0 to 12) plus a default
 * that handles every other kind. Each case casts the stored target and argument to the types it
 * expects, then calls into the owning screen. The actions include dismissing a popup, quoting a
 * reply, opening profiles, conversations or member pickers, inserting emoji, and forwarding or
 * sharing text. Nothing checks the pairing of kind and objects ahead of time, so a mismatch fails
 * with ClassCastException only when the view is clicked.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.chat2.CacheStore;
import app.chat2.ChatMember;
import app.chat2.ChatSdkDispatcher;
import app.chat2.DefaultCallbacks;
import app.chat2.ConversationCallback;
import app.chat2.ForwardCallback;
import app.chat2.ForwardTarget;
import app.chat2.GroupMember;
import app.chat2.GroupMembership;
import app.chat2.GroupState;
import app.chat2.MemberKey;
import app.chat2.MemberRole;
import app.chat2.MessageSearchSession;
import app.chat2.ProtocolException;
import app.chat2.SearchSession;
import app.chat2.ShareSession;
import app.chat2.SyncRequestKey;
import app.chat2.ForwardSession;
import com.melnobex.host.R;
import app.chat2.ReplyRef;

import com.melnobex.sdk.ui.PopoEmojiPanelView;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class ActionClickListener implements android.view.View.OnClickListener {
	// Selects which click action onClick performs.
	public final int kind;
	/**
	 * Screen, holder, popup or callback the action works on; its real type depends on kind and is
	 * cast inside onClick.
	 */
	public final Object target;
	/**
	 * Extra input for the action, such as an item, text, view or fragment, also cast according to
	 * kind.
	 */
	public final Object argument;

	/**
	 * General constructor; the caller must pair kind with a target and argument of exactly the
	 * types that kind's case casts to.
	 */
	public ActionClickListener(Object target, int kind, Object argument) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	/**
	 * Fixes kind 5, so a click passes the holder's bound profile to the listener.
	 */
	public ActionClickListener(ItemViewHolder5 owner, ProfileSnapshotListener listener) {
		this.kind = 5;
		this.target = owner;
		this.argument = listener;
	}

	/**
	 * Fixes kind 7, so a click hands the forward target to the file callback.
	 */
	public ActionClickListener(FileCallback owner, ForwardTarget target) {
		this.kind = 7;
		this.target = owner;
		this.argument = target;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			case 0:
				((PopupWindow) target).dismiss();
				((DelayedTask) argument).action.run();
				return;
			case 1: {
				// Despite its name, text holds the reply's message id; it reaches applyQuote only
				// after the panel switch and the input-state refresh.
				String text = ((ReplyRef) argument).messageId;
				ConversationFragment owner = (ConversationFragment) target;
				owner.switchPanel(1, false);
				owner.updateInputState();
				owner.applyQuote(text);
				return;
			}
			case 2: {
				ChatSdkDispatcher dispatcher = (ChatSdkDispatcher) target;
				ItemListFragment fragment = (ItemListFragment) dispatcher.target;
				ChatMember member = (ChatMember) argument;
				// The fragment behind the dispatcher supplies the context, and the member's user
				// id travels as the target-id extra of the navigation intent.
				Context context = fragment.requireContext();
				String conversationId = member.user.userId;
				fragment.startActivity(PopoNavigationActivity.intentForDestination(context, 7).putExtra("com.melnobex.sdk.ui.extra.TARGET_ID", conversationId));
				return;
			}
			case 3: {
				RecordAdapter record = (RecordAdapter) target;
				MemberKey member = (MemberKey) argument;
				ConversationSearchFragment search = record.host;
				Context context = search.getContext();
				// Either the context or the search field can be null here, so the keyboard is
				// hidden only when both exist.
				if (context != null && search.searchInput != null) {
					InputMethodManager input = (InputMethodManager) context.getSystemService("input_method");
					if (input != null) {
						input.hideSoftInputFromWindow(search.searchInput.getWindowToken(), 0);
					}
				}
				// Search state is torn down before navigating: results cleared, searchSequence
				// bumped, both flags dropped and any session invalidated. The conversation id
				// comes from the arguments, or an empty string when absent.
				search.clearResults();
				search.searchSequence++;
				search.loading = false;
				search.searching = false;
				MessageSearchSession session = search.session;
				if (session != null) {
					session.invalidate();
				}
				PopoNavigationActivity.openConversation(search, search.requireArguments().getString("conversation_id", ""), member.jid, false);
				return;
			}
			case 4: {
				ShareCallback callback = (ShareCallback) target;
				String userId = (String) argument;
				callback.onSelected(userId);
				return;
			}
			case 5: {
				ItemViewHolder5 state = (ItemViewHolder5) target;
				ProfileSnapshotListener contact = (ProfileSnapshotListener) argument;
				ProfileSnapshot profile = state.profile;
				// The listener fires only when a profile is bound and the holder is not disabled.
				if (profile != null && !state.disabled) {
					contact.onSnapshot(profile);
				}
				return;
			}
			case 6: {
				RecentTargetsBar handler = (RecentTargetsBar) target;
				LinearLayout view = (LinearLayout) argument;
				// The clicked row carries its holder as its tag; the local named target shadows
				// the field and is the holder's member.
				MemberViewHolder3 holder = (MemberViewHolder3) view.getTag();
				ForwardTarget target = holder.member;
				ActionCallback listener = handler.listener;
				listener.onItemClicked(target);
				return;
			}
			case 7: {
				FileCallback callback = (FileCallback) target;
				ForwardTarget differ = (ForwardTarget) argument;
				callback.accept(differ);
				return;
			}
			case 8: {
				GroupListFragment fragment = (GroupListFragment) target;
				GroupMembership membership = (GroupMembership) argument;
				// Opens the group conversation with no jid, passing true where the search cases
				// pass false.
				PopoNavigationActivity.openConversation(fragment, membership.conversationId, null, true);
				return;
			}
			case 9: {
				ContactViewHolder2 config = (ContactViewHolder2) target;
				ActionKey key = config.item;
				if (key != null) {
					GroupInfoFragment fragment = (GroupInfoFragment) argument;
					// key.type selects the action: 0 shows the member's profile, 1 shows the
					// invite screen, and any other value shows the removal picker. A holder with
					// no item does nothing.
					int action = key.type;
					if (action == 0) {
						fragment.deliverResult(UserProfileFragment.ofGroupMember(fragment.groupId, key.user), "popo-profile");
					} else if (action == 1) {
						GroupState group = fragment.currentGroupInfo();
						// Inviting needs loaded group info whose canShareGroup is set.
						if (group != null && group.canShareGroup) {
							String groupId = fragment.groupId;
							GroupMemberFragment frag = new GroupMemberFragment();
							Bundle bundle = new Bundle();
							bundle.putString("popo.group-id", groupId);
							frag.setArguments(bundle);
							fragment.deliverResult(frag, "popo-group-member-invite");
						}
					} else {
						GroupState group = fragment.currentGroupInfo();
						if (group != null && group.canRemoveMember) {
							// The removal picker is not opened while the fragment's inviting flag
							// is set.
							if (!fragment.inviting) {
								// Picker setup: owners are hidden, the viewer's own id is
								// excluded, and the pick count is capped at 499, because
								// Math.max(1, 499) is always 499.
								SelectionState selection = new SelectionState(2);
								selection.detail = 2;
								MemberRole[] roles = {MemberRole.OWNER};
								Collections.addAll(selection.hiddenRoles, roles);
								String[] ids = {group.viewerId};
								Collections.addAll(selection.excludedIds, ids);
								selection.maxCount = Math.max(1, 499);
								GroupMembership self = group.membership;
								MemberRole admin = MemberRole.ADMIN;
								// Admins may not remove other admins.
								if (self.role == admin) {
									MemberRole[] roleHolder = {admin};
									Collections.addAll(selection.disabledRoles, roleHolder);
								}
								fragment.deliverResult(GroupMemberPickerFragment.newInstance(fragment.groupId, fragment.getString(2131821113), "popo.group-remove-picker-result", selection), "popo-group-member-remove");
							}
						}
					}
				}
				return;
			}
			case 10: {
				MemberViewHolder2 result = (MemberViewHolder2) target;
				GroupMember member = result.boundItem;
				if (member != null) {
					GroupChatFragment fragment = (GroupChatFragment) argument;
					// The profile replaces content in the fragment's own container, so the click
					// is ignored when getId() gives -1 or 0.
					int anchor = fragment.getId();
					if (anchor != -1 && anchor != 0) {
						ViewUtils.replaceFragment(fragment.getParentFragmentManager(), anchor, UserProfileFragment.ofGroupMember(fragment.groupId, member), "popo-profile", false);
					}
				}
				return;
			}
			case 11: {
				EmojiGridAdapter panel = (EmojiGridAdapter) target;
				EmojiCallback listener = ((PopoEmojiPanelView) panel.panelView).actions;
				if (listener != null) {
					ConversationFragment fragment = ((RemarkCallbacks) listener).owner;
					EditText emojiHolder = fragment.messageInput;
					if (emojiHolder != null && fragment.inputEnabled) {
						Editable editable = emojiHolder.getText();
						int cursorStart = emojiHolder.getSelectionStart();
						int anchor = emojiHolder.getSelectionEnd();
						int rangeStart;
						int rangeEnd;
						// A negative selection bound means there is no cursor, so the emoji is
						// appended at the end. Otherwise the bounds are ordered. For example, text
						// "abc" with selection 3..1 gives range 1..3: "bc" is replaced and the
						// cursor lands at 1 plus the emoji length.
						if (cursorStart < 0 || anchor < 0) {
							rangeStart = editable.length();
						} else {
							rangeStart = Math.min(cursorStart, anchor);
						}
						if (cursorStart < 0 || anchor < 0) {
							rangeEnd = editable.length();
						} else {
							rangeEnd = Math.max(cursorStart, anchor);
						}
						String emoji = (String) argument;
						editable.replace(rangeStart, rangeEnd, emoji);
						emojiHolder.setSelection(rangeStart + emoji.length());
					}
				}
				return;
			}
			case 12: {
				RecipientsComposer composer = (RecipientsComposer) target;
				// The note is read once and used by all three send paths. store.kind picks the
				// path: 10 forwards to many targets, 13 returns a contact card, and anything else
				// shares text to one recipient.
				String note = composer.input.getText().toString();
				SheetAction store = (SheetAction) argument;
				int action = store.kind;
				switch (action) {
					case 10: {
						ArrayList targets = (ArrayList) store.payload;
						ForwardFragment provider = (ForwardFragment) store.owner;
						ForwardSession session = provider.session;
						// The sending flag blocks a second submit while one is in flight. If
						// forward throws synchronously, the flag, the composer state and the views
						// are all rolled back and an error toast is shown.
						if (session != null && !provider.sending) {
							provider.sending = true;
							composer.setSending(true);
							provider.refreshViews();
							try {
								ForwardCallback callback = new ForwardCallback(provider, composer);
								session.forward(targets, note, callback);
							} catch (ProtocolException ex) {
								provider.sending = false;
								composer.setSending(false);
								provider.refreshViews();
								provider.showToast(ForwardFragment.errorMessageId(ex));
							}
						}
						return;
					}
					case 13: {
						ProfileSnapshot snapshot = (ProfileSnapshot) store.payload;
						FriendPickerFragment parent = (FriendPickerFragment) store.owner;
						Bundle bundle = new Bundle();
						bundle.putString("userId", snapshot.userId);
						bundle.putString("nickname", snapshot.nickname);
						bundle.putString("avatar", snapshot.avatarUrl);
						bundle.putString("note", note);
						// The card fields and note go back as a fragment result. The popup is then
						// dismissed and cleared, and finally the picker pops itself off the back
						// stack.
						parent.getParentFragmentManager().setFragmentResult("popo.contact_card.result", bundle);
						RecipientsComposer inner = parent.contactCardPopup;
						if (inner != null) {
							inner.dismiss();
							parent.contactCardPopup = null;
						}
						parent.getParentFragmentManager().popBackStack();
						return;
					}
					default: {
						ForwardTarget recipient = (ForwardTarget) store.payload;
						ShareFragment frag = (ShareFragment) store.owner;
						ShareSession shareSession = frag.session;
						if (shareSession != null && !frag.sending) {
							try {
								// A non-null size-limit message or a ProtocolException aborts with
								// a toast before any sending state is touched.
								String validation = frag.buildSizeLimitMessage(frag.items);
								if (validation != null) {
									Context c = frag.requireContext();
									Toast.makeText(c, validation, 0).show();
									return;
								}
							} catch (ProtocolException error) {
								int messageResId = ShareFragment.errorToMessageId(error);
								Context c = frag.requireContext();
								Toast.makeText(c, messageResId, 0).show();
								return;
							}
							// The button is disabled and sending is marked before sendText; the
							// catch below re-enables both if the call throws.
							frag.sending = true;
							View button = composer.sendButton;
							button.setEnabled(false);
							composer.setSending(true);
							try {
								DefaultCallbacks listener = new DefaultCallbacks(3);
								ConversationCallback target = new ConversationCallback(frag, composer, recipient, 2);
								shareSession.sendText(recipient, note, listener, target);
							} catch (ProtocolException error) {
								frag.sending = false;
								composer.setSending(false);
								View sendButton = composer.sendButton;
								if (sendButton != null) {
									sendButton.setEnabled(true);
								}
								int messageResId = ShareFragment.errorToMessageId(error);
								Context c = frag.requireContext();
								Toast.makeText(c, messageResId, 0).show();
							}
						}
						return;
					}
				}
			}
			default: {
				SearchFragment fragment = (SearchFragment) target;
				SyncRequestKey record = (SyncRequestKey) argument;
				// A result opens only when the fragment has a usable container id; otherwise a
				// toast is shown.
				int anchor = fragment.getId();
				if (anchor != -1 && anchor != 0) {
					fragment.cancelPendingSearch();
					Context context = fragment.getContext();
					if (context != null && fragment.queryInput != null) {
						InputMethodManager input = (InputMethodManager) context.getSystemService("input_method");
						if (input != null) {
							input.hideSoftInputFromWindow(fragment.queryInput.getWindowToken(), 0);
						}
					}
					// Type 2 results open a user profile in place; every other type closes the
					// search and opens the conversation at the result's jid.
					if (record.type == 2) {
						ViewUtils.replaceFragment(fragment.getParentFragmentManager(), anchor, UserProfileFragment.newInstance(2, record.userId, null), "popo-profile", false);
					} else {
						SearchSession session = fragment.session;
						if (session != null) {
							// Cancel the running search under its lock; the manager is notified outside of it.
							boolean stopped = false;
							Object lock = session.lock;
							synchronized (lock) {
								// Only an open session with a query is reset: query and results
								// are cleared, and both the generation and revision counters
								// advance.
								if (session.open && session.query != null) {
									session.query = null;
									session.generation++;
									session.results = null;
									session.loadPending = false;
									session.refreshNeeded = false;
									session.revision++;
									stopped = true;
								}
							}
							if (stopped) {
								session.owner.onSearchSessionReset(session);
							}
						}
						// pendingReset is set before navigating, whether or not a session existed.
						fragment.pendingReset = true;
						PopoNavigationActivity.openConversation(fragment, record.conversationId, record.jid, false);
					}
				} else {
					Context context = fragment.getContext();
					if (context != null) {
						Toast.makeText(context, 2131820842, 0).show();
					}
				}
				return;
			}
		}
	}
}
