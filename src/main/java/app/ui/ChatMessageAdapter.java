/*
 * Feeds a RecyclerView with chat rows held as an immutable list of MessageItem. View type 3 gets a
 * fully built message bubble, and every other type gets a centered text row. submitList swaps the
 * list and dispatches a DiffUtil result, then tells the fragment behind host whether to scroll to
 * the bottom, refresh the jump button or apply a pending search snapshot. Each item's key drives
 * stable ids, diffing and the highlight check against activeId and pendingId. Binding also reads
 * selectionEnabled and expandedKeys, and the adapter does not renotify rows when those fields
 * change.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.ArgChecks;
import app.chat2.Message2;
import app.chat2.MessageType;
import app.chat2.ReplyRef;
import app.chat2.SearchSnapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final Object lock = new Object();
	/**
	 * When null, submitList still swaps and diffs the list but skips every fragment update; its
	 * target is the fragment those updates act on.
	 */
	public ComposeResultListener host;
	public boolean selectionEnabled;
	/**
	 * A row whose key equals pendingId or activeId is bound with the highlight flag set.
	 */
	public String pendingId;
	public String activeId;
	/**
	 * Holds MessageItem objects and is replaced as a whole, never mutated in place. It starts
	 * empty, so the count is 0 before the first submitList.
	 */
	public List items = Collections.emptyList();
	/**
	 * A row is bound expanded only when it has a non-null expandKey that is in this set.
	 */
	public final HashSet expandedKeys = new HashSet();
	public final HashSet pinnedKeys = new HashSet();
	public final ConversationFragment fragment;

	public ChatMessageAdapter(ConversationFragment fragment) {
		this.fragment = fragment;
		// RecyclerView refuses this call once an observer is registered, so it must happen in the
		// constructor; it also means getItemId must stay the same for the same key.
		this.setHasStableIds(true);
	}

	/**
	 * Returns the preview text for a quoted message. Ordinal 0 returns the raw text, with null
	 * becoming "". Ordinal 4 formats non-empty text into one resource string and falls back to
	 * another. Ordinal 5 appends " · " and the text when there is any. Ordinals past 5 use the
	 * default string.
	 */
	public static String buildLabel(Context context, ReplyRef quote) {
		String title = (String) quote.text;
		// Switching on ordinal ties each case to MessageType's declaration order, so reordering
		// that enum changes which label each type gets.
		switch (((MessageType) quote.type).ordinal()) {
			case 0:
				return title != null ? title : "";
			case 1:
				return context.getString(2131820740);
			case 2:
				return context.getString(2131820782);
			case 3:
				return context.getString(2131820779);
			case 4:
				return title != null && !title.isEmpty()
					? context.getString(2131820735, title)
					: context.getString(2131820736);
			case 5:
				return title != null && !title.isEmpty()
					? context.getString(2131820785) + " · " + title
					: context.getString(2131820785);
			default:
				return context.getString(2131820778);
		}
	}

	// Keys are compared by length first, then lexicographically.
	public static int chooseOrder(boolean mine, boolean mergeWithPrevious, int type, String previousGroupId, String key, boolean stickersPinned) {
		// Only a sticker (type 3) of my own, not merged with the previous row, with pinning on and
		// both keys present, reaches the comparison. Every other case returns 1.
		boolean merge = stickersPinned && mine && !mergeWithPrevious && type == 3 && previousGroupId != null && key != null;
		if (merge) {
			int lengthDiff = previousGroupId.length() - key.length();
			if (lengthDiff != 0) {
				lengthDiff = lengthDiff < 0 ? -1 : 1;
			} else {
				lengthDiff = previousGroupId.compareTo(key);
			}

			// For example, previousGroupId "10" and key "9" give a length difference of 1, so the
			// result is 1. Swapping them gives -1, so the result is 2. Equal keys compare to 0,
			// which also gives 2.
			return lengthDiff > 0 ? 1 : 2;
		}

		return 1;
	}

	public final void submitList(List list) {
		List previous = this.items;
		List snapshot;
		// A null list becomes empty. unmodifiableList is a read-only view, so the caller must not
		// change the list it passed in afterwards.
		snapshot = list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
		// The diff has to be computed against the old list before items is replaced.
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(previous, snapshot, 0));
		// items is set before dispatch because dispatchUpdatesTo makes RecyclerView read
		// getItemCount and bind rows from the new list.
		this.items = snapshot;
		result.dispatchUpdatesTo(this);
		if (this.host != null) {
			// Counts as appended only when both lists are non-empty and the new list adds rows
			// after a tail of the old one.
			boolean appended = !previous.isEmpty() && !snapshot.isEmpty() && isTrailingUpdate(previous, snapshot);
			// The size check runs first, so keysEqual only sees lists of equal length. keysEqual
			// indexes the new list by the old list's positions.
			boolean keysChanged = previous.size() != snapshot.size() || !keysEqual(previous, snapshot);
			ConversationFragment hostFragment = this.host.target;
			// All four fragment views must exist; before they do, the fragment gets no update at
			// all.
			if (hostFragment.messageList != null && hostFragment.messageInput != null && hostFragment.sendButton != null && hostFragment.inputBar != null) {
				// contentChanged is ORed in, so once set it stays true until the fragment clears
				// it.
				hostFragment.contentChanged = keysChanged | hostFragment.contentChanged;
				if (hostFragment.layoutPending) {
					// While a layout is pending, only the wish to scroll is recorded. No
					// jump-button refresh and no snapshot apply happen on this branch.
					hostFragment.scrollToBottomPending = appended && hostFragment.stickToBottom;
				} else {
					hostFragment.scrollToBottomPending = false;
					if (!hostFragment.isSearchActive() && !hostFragment.isSelectionActive()) {
						if (hostFragment.stickToBottom && appended) {
							// The argument is false only while the initial load is running and not
							// yet done. Every later append passes true.
							hostFragment.scrollToBottom(!(hostFragment.initialLoad && !hostFragment.initialLoadDone));
						} else {
							hostFragment.updateJumpButton();
						}
					}
					// A pending search snapshot is applied after the scroll decision, even while
					// search or selection is active.
					SearchSnapshot pendingSnapshot = hostFragment.pendingSnapshot;
					if (pendingSnapshot != null) {
						hostFragment.applySnapshot(pendingSnapshot);
					}
				}
			}
		}

	}

	// True when a tail of the old list starts the new list and every further item is new.
	private static boolean isTrailingUpdate(List previous, List snapshot) {
		// Each start tries the old list's tail from that index as the prefix of the new list.
		// Example: old [A,B,C] and new [B,C,D]. Start 0 has overlap 3, which the new size of 3
		// does not exceed, so it is skipped. Start 1 has overlap 2: B and C match, and D is absent
		// from the old list, so the result is true. Identical lists never pass the strict size
		// check and return false.
		for (int start = 0; start < previous.size(); ++start) {
			int overlap = previous.size() - start;
			if (snapshot.size() > overlap) {
				boolean matches = true;
				for (int offset = 0; offset < overlap; ++offset) {
					MessageItem old = (MessageItem) previous.get(start + offset);
					MessageItem item = (MessageItem) snapshot.get(offset);
					if (old.type != item.type || !old.key.equals(item.key)) {
						matches = false;
						break;
					}
				}

				if (matches) {
					// Each added row is checked against the whole old list by type and key, so
					// this costs old size times added count.
					for (int index = overlap; matches && index < snapshot.size(); ++index) {
						MessageItem item = (MessageItem) snapshot.get(index);
						Iterator iterator = previous.iterator();
						while (iterator.hasNext()) {
							MessageItem old = (MessageItem) iterator.next();
							if (old.type == item.type && old.key.equals(item.key)) {
								matches = false;
								break;
							}
						}
					}

					if (matches) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Compares keys only, not types. The caller must ensure the new list is at least as long as
	 * the old one.
	 */
	private static boolean keysEqual(List previous, List snapshot) {
		for (int index = 0; index < previous.size(); ++index) {
			if (!((MessageItem) previous.get(index)).key.equals(((MessageItem) snapshot.get(index)).key)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public final int getItemCount() {
		return this.items.size();
	}

	@Override
	public final long getItemId(int position) {
		String key = this.getItem(position).key;
		// Builds a 31-multiplier polynomial hash over the key from a fixed seed, letting the long
		// overflow wrap. Equal keys always give equal ids, and the key must be non-null.
		long hash = 1125899906842597L;

		for (int index = 0; index < key.length(); ++index) {
			hash = 31L * hash + (long) key.charAt(index);
		}

		return hash;
	}

	@Override
	public final int getItemViewType(int position) {
		// This value picks the holder in onCreateViewHolder: 3 builds a bubble, and anything else
		// builds a text row.
		return this.getItem(position).type;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MessageItem item = this.getItem(position);
		// Holders that are neither MessageViewHolder nor TextViewHolder2 are left unbound.
		if (holder instanceof MessageViewHolder messageHolder) {
			MessageViewHolder.bind(messageHolder, item, this.fragment, this.selectionEnabled, item.key.equals(this.activeId) || item.key.equals(this.pendingId), item.expandKey != null && this.expandedKeys.contains(item.expandKey));
		} else if (holder instanceof TextViewHolder2) {
            ((TextViewHolder2) holder).textView.setText(item.text);
        }
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		// Payload contents are ignored, so any non-empty payload rebinds a MessageViewHolder in
		// place exactly like a full bind. Empty payloads, and all other holders, take the full
		// path.
		if (!payloads.isEmpty() && holder instanceof MessageViewHolder) {
			MessageItem item = this.getItem(position);
			MessageViewHolder messageHolder = (MessageViewHolder) holder;
			MessageViewHolder.bind(messageHolder, item, this.fragment, this.selectionEnabled, item.key.equals(this.activeId) || item.key.equals(this.pendingId), item.expandKey != null && this.expandedKeys.contains(item.expandKey));
		} else {
			this.onBindViewHolder(holder, position);
		}

	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context;
		LinearLayout.LayoutParams titleParams;
		int ringColor;
		// The bubble tree is a row with three children: avatar, text column and status badge
		// frame. The text column stacks title, body, media frame, voice view, download view,
		// contact row and caption in that order.
		if (viewType == 3) {
			context = parent.getContext();
			HighlightAvatarLayout contentLayout = new HighlightAvatarLayout(context);
			contentLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			AvatarView avatarView = new AvatarView(context, null);
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setGravity(Gravity.START);
			TextView titleView = new TextView(context);
			titleView.setSingleLine(true);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setTextColor(ContextCompat.getColor(context, 2131099768));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165367));
			titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.bottomMargin = dpToPx(context, 3);
			textLayout.addView(titleView, titleParams);
			TextView bodyView = new TextView(context);
			bodyView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165360));
			bodyView.setLineSpacing(0.0F, 1.12F);
			bodyView.setMinHeight(context.getResources().getDimensionPixelSize(2131165350));
			int bubblePadding = context.getResources().getDimensionPixelSize(2131165349);
			int textPadding = context.getResources().getDimensionPixelSize(2131165351);
			bodyView.setPadding(bubblePadding, textPadding, bubblePadding, textPadding);
			textLayout.addView(bodyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The media frame layers image, play button, play icon, progress ring and duration
			// label. Every optional view starts GONE until binding shows it.
			FrameLayout mediaLayout = new FrameLayout(context);
			mediaLayout.setBackgroundResource(2131230961);
			mediaLayout.setClipToOutline(true);
			mediaLayout.setOutlineProvider(new RoundedOutlineProvider(context, 0));
			mediaLayout.setVisibility(View.GONE);
			ImageView mediaView = new ImageView(context);
			mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mediaLayout.addView(mediaView, mediaParams);
			ImageView playButton = new ImageView(context);
			playButton.setImageResource(2131230958);
			int playButtonSize = 30;
			FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dpToPx(context, playButtonSize), dpToPx(context, playButtonSize), Gravity.CENTER);
			mediaLayout.addView(playButton, playParams);
			ImageView playIcon = new ImageView(context);
			playIcon.setImageResource(2131231030);
			playIcon.setContentDescription(context.getString(2131821288));
			int playSize = 52;
			FrameLayout.LayoutParams playIconParams = new FrameLayout.LayoutParams(dpToPx(context, playSize), dpToPx(context, playSize), Gravity.CENTER);
			mediaLayout.addView(playIcon, playIconParams);
			playIcon.setVisibility(View.GONE);
			ringColor = ContextCompat.getColor(context, 2131099791);
			ProgressRingView progressRing = new ProgressRingView(context, ringColor);
			progressRing.setContentDescription(context.getString(2131821299));
			int progressSize = 48;
			FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dpToPx(context, progressSize), dpToPx(context, progressSize), Gravity.CENTER);
			mediaLayout.addView(progressRing, progressParams);
			progressRing.setVisibility(View.GONE);
			TextView durationView = new TextView(context);
			durationView.setText(2131820766);
			durationView.setTextColor(-1);
			durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
			durationView.setGravity(Gravity.CENTER);
			durationView.setPadding(dpToPx(context, 9), dpToPx(context, 5), dpToPx(context, 9), dpToPx(context, 5));
			GradientDrawable durationBackground = new GradientDrawable();
			durationBackground.setColor(-1728053248);
			int radius = 12;
			durationBackground.setCornerRadius((float) dpToPx(context, radius));
			durationView.setBackground(durationBackground);
			durationView.setVisibility(View.GONE);
			FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			mediaLayout.addView(durationView, durationParams);
			int mediaSize = 180;
			// The media frame is a fixed square of 180 dp on each side.
			LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(dpToPx(context, mediaSize), dpToPx(context, mediaSize));
			textLayout.addView(mediaLayout, mediaLayoutParams);
			VoiceMessageView voiceWaveView = new VoiceMessageView(context);
			voiceWaveView.setVisibility(View.GONE);
			int voiceHeight = 42;
			LinearLayout.LayoutParams voiceWaveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, voiceHeight));
			textLayout.addView(voiceWaveView, voiceWaveParams);
			DownloadItemView downloadView = new DownloadItemView(context);
			downloadView.setVisibility(View.GONE);
			int downloadWidth = 236;
			// Download and contact rows share this fixed width of 236 dp.
			LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(dpToPx(context, downloadWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
			textLayout.addView(downloadView, downloadParams);
			ContactRowView contactRowView = new ContactRowView(context);
			contactRowView.setVisibility(View.GONE);
			LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(dpToPx(context, downloadWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
			textLayout.addView(contactRowView, contactParams);
			TextView captionView = new TextView(context);
			captionView.setSingleLine(true);
			captionView.setEllipsize(TextUtils.TruncateAt.END);
			captionView.setTextColor(ContextCompat.getColor(context, 2131099768));
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
			captionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			captionView.setMaxWidth(context.getResources().getDimensionPixelSize(2131165359));
			captionView.setMinHeight(dpToPx(context, 32));
			int captionPadding = 10;
			int captionVertical = 5;
			captionView.setPadding(dpToPx(context, captionPadding), dpToPx(context, captionVertical), dpToPx(context, captionPadding), dpToPx(context, captionVertical));
			GradientDrawable captionBackground = new GradientDrawable();
			captionBackground.setColor(ContextCompat.getColor(context, 2131099763));
			captionBackground.setCornerRadius((float) dpToPx(context, 8));
			captionView.setBackground(captionBackground);
			captionView.setVisibility(View.GONE);
			LinearLayout.LayoutParams captionParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			captionParams2.topMargin = dpToPx(context, 3);
			textLayout.addView(captionView, captionParams2);
			FrameLayout editStatusContainer = new FrameLayout(context);
			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			progressBar.setContentDescription(context.getString(2131820773));
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(context, 2131099791)));
			int statusSize = 20;
			FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(dpToPx(context, statusSize), dpToPx(context, statusSize), Gravity.CENTER);
			editStatusContainer.addView(progressBar, progressBarParams);
			ImageView metricsIcon = new ImageView(context);
			metricsIcon.setImageResource(2131230957);
			metricsIcon.setContentDescription(context.getString(2131820734));
			FrameLayout.LayoutParams metricsParams = new FrameLayout.LayoutParams(dpToPx(context, statusSize), dpToPx(context, statusSize), Gravity.CENTER);
			editStatusContainer.addView(metricsIcon, metricsParams);
			TextView metricsText = new TextView(context);
			metricsText.setSingleLine(true);
			metricsText.setGravity(Gravity.CENTER);
			metricsText.setTextColor(ContextCompat.getColor(context, 2131099768));
			metricsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
			FrameLayout.LayoutParams metricsTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			editStatusContainer.addView(metricsText, metricsTextParams);
			// Clearing first leaves the layout with exactly these three children, in this order,
			// matching the fields assigned just before.
			contentLayout.removeAllViews();
			contentLayout.avatar = avatarView;
			contentLayout.textContainer = textLayout;
			contentLayout.badgeContainer = editStatusContainer;
			contentLayout.addView(avatarView);
			contentLayout.addView(textLayout);
			contentLayout.addView(editStatusContainer);
			BubbleViews bubbleViews = new BubbleViews(avatarView, textLayout, titleView, captionView, bodyView, mediaLayout, mediaView, playButton, playIcon, progressRing, durationView, voiceWaveView, downloadView, contactRowView, editStatusContainer, progressBar, metricsIcon, metricsText);
			// The tag carries references to every sub-view built here.
			contentLayout.setTag(bubbleViews);
			return new MessageViewHolder(contentLayout);
		} else {
			context = parent.getContext();
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(ContextCompat.getColor(parent.getContext(), 2131099768));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(2131165345));
			int horizontalPadding = 32;
			// Type 1 rows get 8 dp of vertical padding; all other non-bubble types get 10 dp.
			int verticalPadding = viewType == 1 ? 8 : 10;
			textView.setPadding(dpToPx(parent.getContext(), horizontalPadding), dpToPx(parent.getContext(), verticalPadding), dpToPx(parent.getContext(), horizontalPadding), dpToPx(parent.getContext(), verticalPadding));
			ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(params);
			return new TextViewHolder2(textView);
		}
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		// The animation and the queued hideTask are stopped before reset, so work scheduled for
		// the old row does not run after the holder is rebound to another one.
		if (holder instanceof MessageViewHolder messageHolder) {
			messageHolder.messageView.cancelAnimation();
			messageHolder.callbackPending = false;
			messageHolder.messageView.removeCallbacks(messageHolder.hideTask);
			messageHolder.reset();
		}

	}

	/**
	 * Returns the message's conversationSeq. The result is null for an out-of-range position or a
	 * row without a message.
	 */
	public final String getAltKey(int position) {
		String alt = null;
		if (position >= 0 && position < this.items.size()) {
			Message2 msg = this.getItem(position).message;
			alt = msg != null ? msg.conversationSeq : null;
		}
		return alt;
	}

	public final MessageItem getItem(int position) {
		return (MessageItem) this.items.get(position);
	}

	/**
	 * Returns the server messageId, not the row key built by makeKey. The result is null when out
	 * of range or when the row has no message.
	 */
	public final String getKey(int position) {
		String key = null;
		if (position >= 0 && position < this.items.size()) {
			Message2 msg = this.getItem(position).message;
			key = msg != null ? msg.messageId : null;
		}
		return key;
	}

	/**
	 * A linear scan that skips rows without a message and returns the first match, or -1.
	 * messageId must be non-null.
	 */
	public final int indexOfKey(String messageId) {
		for (int index = 0; index < this.items.size(); ++index) {
			Message2 msg = this.getItem(index).message;
			if (msg != null && messageId.equals(msg.messageId)) {
				return index;
			}
		}
		return -1;
	}

	/** Drops one row at once (a failed message the user deleted), before the next state arrives. */
	public final void removeItem(int position) {
		// An out-of-range position makes ArrayList throw. The host fragment is not told, so no
		// scroll or jump-button logic runs. The next submitList diffs against this shortened list.
		java.util.ArrayList next = new java.util.ArrayList(this.items);
		next.remove(position);
		this.items = Collections.unmodifiableList(next);
		notifyItemRemoved(position);
	}

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel; for example, 3 dp at density 2.75 is 8.25, which rounds to
		// 8.
		return Math.round((float) dp * context.getResources().getDisplayMetrics().density);
	}

	public static String makeKey(String clientMessageId, String messageId) {
		// A non-empty client id wins, so "abc" yields "client:abc". Otherwise the key is built
		// from "message:" and messageId.
		return clientMessageId != null && !clientMessageId.isEmpty() ? "client:" + clientMessageId : ArgChecks.concat("message:", messageId);
	}
}
