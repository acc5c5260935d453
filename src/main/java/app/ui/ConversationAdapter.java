/*
 * Feeds a RecyclerView a list of conversations plus an optional trailing footer row, and builds
 * every view in code. onCreateViewHolder makes either a swipeable conversation row or the footer.
 * onBindViewHolder fills rows from Conversation items and wires their swipe actions to the
 * dispatcher passed in, and onViewRecycled undoes that wiring. The mode field decides whether the
 * footer exists, and getItemCount, getItemViewType and getItemId all treat the position just past
 * the list as the footer. setMode and onCurrentListChanged send the notifications that keep the
 * footer and the last row's divider in step with the list.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.ChatSdkDispatcher;
import app.chat2.Conversation;
import app.chat2.MessageSummary;
import app.chat2.MessageType;
import app.auth.ViewClickListener;
import com.melnobex.sdk.ui.AvatarView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import com.melnobex.host.R;

public final class ConversationAdapter extends ListAdapter {

    /**
     * Shared by every instance and handed to the ListAdapter constructor, which uses it to diff
     * submitted lists.
     */
    public static final DiffCallback2 diffCallback = new DiffCallback2(2);
    /**
     * Supplies draft text through loadConversationSeq and receives the row action clicks and the
     * footer tap.
     */
    public final ChatSdkDispatcher callback;

    // loading mode state
    private static final int MODE_NONE = 1;
    private static final int MODE_LOADING = 2;

    /**
     * Any value other than MODE_NONE makes the footer row exist. Only MODE_LOADING shows it with a
     * spinner; other values show it as a tappable action.
     */
    public int mode;
    public HashMap idMap;
    /**
     * Built with this adapter and given to every row's SwipeRevealLayout as revealParent.
     */
    public final ChatSdkDispatcher itemListener;
    public SwipeRevealLayout rowView;

    public ConversationAdapter(ChatSdkDispatcher chatCallback) {
        super(diffCallback);
        this.itemListener = new ChatSdkDispatcher(23, this);
        this.mode = MODE_NONE;
        this.idMap = new HashMap();
        this.callback = chatCallback;
        // Stable ids come from getItemId, which hashes conversationId, so row identity survives a
        // newly submitted list.
        setHasStableIds(true);
    }

    /**
     * Status 2 and 3 win over the type. Text and system messages show their own text, other types
     * show a fixed label, and FILE names its file when one is set. With includeSender and a
     * non-empty sender name, "name: " is prefixed. A non-null message's result is trimmed and its
     * inner whitespace runs collapsed, so "  see\n\n you " becomes "see you". A null message
     * returns the empty string.
     */
    public static String previewText(Context context, MessageSummary message, boolean includeSender) {
        String messageText = "";
        if (message != null) {
            if (message.status == 2) {
                messageText = context.getString(R.string.chat_message_recalled);
            } else if (message.status == 3) {
                messageText = context.getString(R.string.chat_contact_removed);
            } else if (message.type == MessageType.TEXT) {
                String msgText = message.text;
                if (msgText != null) {
                    messageText = msgText;
                }
            } else if (message.type == MessageType.IMAGE) {
                messageText = context.getString(R.string.chat_message_image);
            } else if (message.type == MessageType.VOICE) {
                messageText = context.getString(R.string.chat_message_voice);
            } else if (message.type == MessageType.VIDEO) {
                messageText = context.getString(R.string.chat_message_video);
            } else if (message.type == MessageType.FILE) {
                String msgFileName = message.fileName;
                if (msgFileName == null || msgFileName.isEmpty()) {
                    messageText = context.getString(R.string.chat_message_file);
                } else {
                    messageText = context.getString(R.string.chat_message_file_named, msgFileName);
                }
            } else if (message.type == MessageType.CONTACT) {
                messageText = context.getString(R.string.chat_message_contact);
            } else if (message.type == MessageType.SYSTEM) {
                String msgText = message.text;
                if (msgText == null) {
                    messageText = context.getString(R.string.chat_message_system);
                } else {
                    messageText = msgText;
                }
            } else {
                // Unrecognised types fall back to the same label as a SYSTEM message without text.
                messageText = context.getString(R.string.chat_message_system);
            }

            if (includeSender) {
                String senderName = message.senderName;
                if (senderName != null && !senderName.isEmpty()) {
                    messageText = senderName + ": " + messageText;
                }
            }

            return messageText.trim().replaceAll("\\s+", " ");
        }
        return messageText;
    }

    /**
     * Makes one swipe action button of fixed width widthPx that fills the pane's height, with a
     * ripple drawn over a solid fill of colorResId. Its text and click listener are set at bind
     * time.
     */
    public static TextView createActionView(Context context, int colorResId, int widthPx) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(widthPx, -1));
        textView.setGravity(17);
        textView.setTextColor(ContextCompat.getColor(context, 2131099766));
        textView.setTextSize(2, 14.0f);
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setBackground(new RippleDrawable(
                ColorStateList.valueOf(872415231),
                new ColorDrawable(ContextCompat.getColor(context, colorResId)),
                null));
        return textView;
    }

    /**
     * Scales dp by the screen density and rounds to the nearest pixel, so 72 dp at density 2.625
     * gives 189 px.
     */
    public static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions inside the submitted list are conversation rows (type 1). The single slot
        // after them is the footer (type 2), which onCreateViewHolder builds for any type other
        // than 1.
        return position < super.getItemCount() ? 1 : 2;
    }

    /**
     * Notifies at index super.getItemCount(), the slot just past the last conversation, where the
     * footer lives.
     */
    public final void setMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        // Any mode other than MODE_NONE counts as having a footer. NONE to LOADING inserts it,
        // LOADING to NONE removes it, and a move between two non-NONE modes only rebinds it.
        // Setting the current mode returns early, so no notification is sent.
        boolean wasLoadingMode = mode != MODE_NONE;
        mode = newMode;
        boolean isNowLoadingMode = newMode != MODE_NONE;
        if (wasLoadingMode && isNowLoadingMode) {
            notifyItemChanged(super.getItemCount());
        } else if (isNowLoadingMode) {
            notifyItemRangeInserted(super.getItemCount(), 1);
        } else {
            notifyItemRangeRemoved(super.getItemCount(), 1);
        }
    }

    @Override
    public final int getItemCount() {
        // Adds one for the footer whenever mode is not MODE_NONE; 10 conversations in LOADING mode
        // give 11.
        return super.getItemCount() + (mode == MODE_NONE ? 0 : 1);
    }

    @Override
    public final long getItemId(int position) {
        if (getItemViewType(position) == 2) {
            // The footer gets the fixed id Long.MIN_VALUE, so it keeps one identity across mode
            // changes.
            return Long.MIN_VALUE;
        }
        Conversation conversation = (Conversation) getItem(position);
        String conversationId = conversation.conversationId;
        // A polynomial hash with multiplier 31 over the id's chars, starting from this seed, with
        // long overflow wrapping. An equal conversationId always gives an equal id, and an empty
        // id returns the seed itself; for "a" the result is 31 × seed + 97.
        long hash = 1125899906842597L;
        for (int i = 0; i < conversationId.length(); i++) {
            hash = (31 * hash) + conversationId.charAt(i);
        }
        return hash;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean shouldShow;

        // Conversation rows and the footer are bound in separate branches. In the first,
        // shouldShow means divider visibility; in the second, it means spinner visibility.
        if (holder instanceof MessageRowHolder) {
            MessageRowHolder messageRowHolder = (MessageRowHolder) holder;
            Conversation conversation = (Conversation) getItem(position);
            // Every row but the last shows a divider. onCurrentListChanged rebinds rows when the
            // last one changes, so this stays right.
            shouldShow = position < super.getItemCount() - 1;
            SwipeRevealLayout layout = messageRowHolder.holder;
            Context context = layout.getContext();
            // pendingText and selected hold the id and pin state last bound to this holder. If
            // either differs, the row is closed, so an open swipe does not carry over to another
            // conversation or past a pin change.
            if (!conversation.conversationId.equals(messageRowHolder.pendingText)
                    || conversation.pinned != messageRowHolder.selected) {
                layout.setOpen(false, false);
            }
            messageRowHolder.pendingText = conversation.conversationId;
            messageRowHolder.selected = conversation.pinned;
            ConversationViews rowViews = messageRowHolder.rowViews;
            AvatarView avatarView = rowViews.b;
            String name = conversation.name;
            avatarView.setAvatar(name, conversation.avatar);
            rowViews.c.setText(name);
            ChatSdkDispatcher callbackHelper = this.callback;
            callbackHelper.getClass();
            String loadedSeq = ChatSdkDispatcher.loadConversationSeq(conversation);
            // Preview priority: an unread mention first, then an unread announcement, then
            // non-blank text from loadConversationSeq shown after the draft label, and only
            // otherwise the last message summary.
            if (conversation.mentionUnread) {
                messageRowHolder.showStatus(context, context.getString(R.string.chat_status_mention), conversation);
            } else if (conversation.announcementUnread) {
                messageRowHolder.showStatus(context, context.getString(R.string.chat_status_announcement), conversation);
            } else {
                String text = "";
                if (loadedSeq != null && !loadedSeq.isEmpty()) {
                    text = loadedSeq.trim().replaceAll("\\s+", " ");
                }
                if (!text.isEmpty()) {
                    String draftLabel = context.getString(R.string.chat_status_draft);
                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append(draftLabel);
                    spannable.append(text);
                    // The label and the text after it get separate colors, split at the label's
                    // length.
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099773)), 0, draftLabel.length(), 33);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099768)), draftLabel.length(), spannable.length(), 33);
                    rowViews.d.setText(spannable);
                } else {
                    boolean isGroup = conversation.type == 2;
                    // Sender names are prefixed only when conversation.type is 2.
                    rowViews.d.setText(previewText(context, conversation.lastMessage, isGroup));
                }
            }

            long lastMessageTime = conversation.lastMessageTime;
            String timeText;
            // Clock time for today, and the yesterday string when the time shifted forward by
            // 86400000 ms (24 hours) falls on today. Otherwise formatDateTime is used, with extra
            // flag bits when the compared Calendar field differs between now and the message, and
            // again when the message lies in the future.
            if (DateUtils.isToday(lastMessageTime)) {
                timeText = DateFormat.getTimeFormat(context).format(new Date(lastMessageTime));
            } else {
                long currentTime = System.currentTimeMillis();
                if (DateUtils.isToday(lastMessageTime + 86400000L)) {
                    timeText = context.getString(R.string.common_yesterday);
                } else {
                    Calendar calendarNow = Calendar.getInstance();
                    Calendar calendarMessage = Calendar.getInstance();
                    calendarMessage.setTimeInMillis(lastMessageTime);
                    int flags = 65552;
                    if (calendarNow.get(1) != calendarMessage.get(1)) {
                        flags = 65556;
                    }
                    if (lastMessageTime > currentTime) {
                        flags |= 1;
                    }
                    timeText = DateUtils.formatDateTime(context, lastMessageTime, flags);
                }
            }
            rowViews.e.setText(timeText);

            FrameLayout contentContainer = rowViews.a;
            // The row background is chosen by the pinned flag.
            ViewUtils.setRippleBackground(contentContainer, conversation.pinned);
            int unreadCount = conversation.unreadCount;
            TextView unreadBadge = rowViews.f;
            // The badge is hidden at zero unread, even for a muted conversation.
            unreadBadge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

            // A fresh rounded background is made on each bind.
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setShape(GradientDrawable.RECTANGLE);
            badgeBg.setColor(ContextCompat.getColor(context, 2131099772));
            badgeBg.setCornerRadius(toPixels(context, 10));
            unreadBadge.setBackground(badgeBg);

            // A muted conversation shows a blank 10 dp dot instead of a count. Width, height, min
            // width and padding are set in both branches because a recycled badge may still carry
            // the other branch's values.
            if (conversation.muted) {
                unreadBadge.setText("");
                unreadBadge.setMinWidth(toPixels(context, 10));
                unreadBadge.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams lp = unreadBadge.getLayoutParams();
                lp.width = toPixels(context, 10);
                lp.height = toPixels(context, 10);
                unreadBadge.setLayoutParams(lp);
            } else {
                // Counts over 99 are capped, so 150 shows "99+" and 42 shows "42".
                String countText = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
                unreadBadge.setText(countText);
                unreadBadge.setTextColor(ContextCompat.getColor(context, 2131099766));
                unreadBadge.setMinWidth(toPixels(context, 18));
                ViewGroup.LayoutParams lp = unreadBadge.getLayoutParams();
                lp.width = -2;
                lp.height = toPixels(context, 18);
                unreadBadge.setLayoutParams(lp);
                unreadBadge.setPadding(toPixels(context, 4), 0, toPixels(context, 4), 0);
            }

            String contentDesc = null;
            // The accessibility description follows the same muted and 99+ rules. It is set to
            // null when nothing is unread, so a recycled badge keeps no stale text.
            if (unreadCount > 0) {
                if (conversation.muted) {
                    contentDesc = context.getString(R.string.conversation_unread_muted_description);
                } else {
                    String countText = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
                    contentDesc = context.getString(R.string.conversation_unread_description, countText);
                }
            }
            unreadBadge.setContentDescription(contentDesc);

            rowViews.g.setVisibility(conversation.muted ? View.VISIBLE : View.GONE);
            rowViews.k.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            // Labels follow state: pin or unpin, and mark read when anything is unread, else mark
            // unread.
            int pinLabel = conversation.pinned ? R.string.conversation_unpin : R.string.conversation_pin;
            rowViews.h.setText(pinLabel);
            int readLabel = unreadCount > 0 ? R.string.conversation_mark_read : R.string.conversation_mark_unread;
            rowViews.i.setText(readLabel);
            rowViews.j.setText(R.string.conversation_delete);
            // Each listener carries the conversation bound now and a code: 0, 1 and 2 for the pin,
            // read and delete buttons and 3 for a row tap. New listeners are made on every bind,
            // so a reused row acts on its current conversation.
            rowViews.h.setOnClickListener(new ActionClickListener5(messageRowHolder, callbackHelper, conversation, 0));
            rowViews.i.setOnClickListener(new ActionClickListener5(messageRowHolder, callbackHelper, conversation, 1));
            rowViews.j.setOnClickListener(new ActionClickListener5(messageRowHolder, callbackHelper, conversation, 2));
            contentContainer.setOnClickListener(new ActionClickListener5(messageRowHolder, callbackHelper, conversation, 3));
            // A long press on the row goes to the dispatcher through LongClickAction with the same
            // conversation.
            contentContainer.setOnLongClickListener(new LongClickAction(callbackHelper, 1, conversation));
        } else {
            LayoutHolder loadingHolder = (LayoutHolder) holder;
            // Only MODE_LOADING shows the spinner and loading text and makes the footer inert. Any
            // other footer mode shows the action text, and a tap goes through ViewClickListener to
            // callback.
            shouldShow = mode == MODE_LOADING;
            LoadingViews loadingViews = loadingHolder.boundData;
            loadingViews.progressBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            int statusText = shouldShow ? R.string.common_loading : R.string.conversation_footer_action;
            loadingViews.statusText.setText(statusText);
            View container = loadingHolder.container;
            container.setClickable(!shouldShow);
            // The listener is removed while loading, so a tap then does nothing.
            container.setOnClickListener(shouldShow ? null : new ViewClickListener(4, callback));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 builds a conversation row; every other type builds the footer.
        if (viewType == 1) {
            Context context = parent.getContext();
            SwipeRevealLayout swipeLayout = new SwipeRevealLayout(context);
            swipeLayout.setMinimumHeight(toPixels(context, 72));
            swipeLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            swipeLayout.setBackgroundColor(ContextCompat.getColor(context, 2131099764));

            // Background pane holding the swipe actions
            FrameLayout contentPane = new FrameLayout(context);
            // The action pane is added before the foreground container, so it comes first in child
            // order and the row content sits above it.
            contentPane.setClipChildren(true);
            swipeLayout.addView(contentPane, new FrameLayout.LayoutParams(0, -1, 8388613));

            LinearLayout actionsContainer = new LinearLayout(context);
            actionsContainer.setOrientation(0);
            int actionWidth = toPixels(context, 80);
            // Three actions of 80 dp each; at density 2.0 that is 160 px apiece and 480 px in all.
            // The same total caps the swipe through maxRevealWidth.
            int totalWidth = actionWidth * 3;
            contentPane.addView(actionsContainer, new FrameLayout.LayoutParams(totalWidth, -1, 8388613));

            int collapse = actionWidth;
            // Created in the order pin, read, delete, matching the labels that bind gives them.
            TextView pinAction = createActionView(context, 2131099791, collapse);
            TextView readAction = createActionView(context, 2131099771, collapse);
            TextView deleteAction = createActionView(context, 2131099761, collapse);
            actionsContainer.addView(pinAction);
            actionsContainer.addView(readAction);
            actionsContainer.addView(deleteAction);

            FrameLayout swipeContainer = new FrameLayout(context);
            swipeContainer.setClipChildren(false);
            swipeLayout.addView(swipeContainer, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout rowContent = new LinearLayout(context);
            rowContent.setOrientation(0);
            rowContent.setGravity(16);
            rowContent.setClipChildren(false);
            rowContent.setPadding(toPixels(context, 12), 0, toPixels(context, 12), 0);
            swipeContainer.addView(rowContent, new FrameLayout.LayoutParams(-1, -1));

            FrameLayout avatarFrame = new FrameLayout(context);
            avatarFrame.setClipChildren(false);
            int avatarSize = toPixels(context, 48);
            rowContent.addView(avatarFrame, new LinearLayout.LayoutParams(avatarSize, avatarSize));

            AvatarView avatarView = new AvatarView(context, null);
            avatarFrame.addView(avatarView, new FrameLayout.LayoutParams(toPixels(context, 48), toPixels(context, 48), 17));

            TextView unreadBadge = new TextView(context);
            unreadBadge.setGravity(17);
            unreadBadge.setTextSize(2, 10.0f);
            unreadBadge.setTypeface(Typeface.DEFAULT, 1);
            int badgeHeight = toPixels(context, 18);
            avatarFrame.addView(unreadBadge, new FrameLayout.LayoutParams(-2, badgeHeight, 8388659));

            // Registered on the badge with the avatar view passed in, so it runs after every badge
            // layout change.
            AnchorLayoutListener badgeLayoutListener = new AnchorLayoutListener(context, avatarView, 1);
            unreadBadge.addOnLayoutChangeListener(badgeLayoutListener);

            LinearLayout contentColumn = new LinearLayout(context);
            contentColumn.setOrientation(1);
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            columnParams.leftMargin = toPixels(context, 12);
            rowContent.addView(contentColumn, columnParams);

            LinearLayout nameRow = new LinearLayout(context);
            nameRow.setOrientation(0);
            nameRow.setGravity(48);
            contentColumn.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));

            TextView nameTextView = new TextView(context);
            nameTextView.setSingleLine(true);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setTextColor(ContextCompat.getColor(context, 2131099767));
            nameTextView.setTextSize(2, 17.0f);
            nameTextView.setTypeface(Typeface.create("sans-serif-medium", 0));
            nameRow.addView(nameTextView, new LinearLayout.LayoutParams(0, -2, 1.0f));

            TextView timeTextView = new TextView(context);
            timeTextView.setSingleLine(true);
            timeTextView.setTextColor(ContextCompat.getColor(context, 2131099765));
            timeTextView.setTextSize(2, 12.0f);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
            timeParams.leftMargin = toPixels(context, 8);
            nameRow.addView(timeTextView, timeParams);

            LinearLayout previewRow = new LinearLayout(context);
            previewRow.setOrientation(0);
            previewRow.setGravity(16);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
            previewParams.topMargin = toPixels(context, 5);
            contentColumn.addView(previewRow, previewParams);

            TextView previewTextView = new TextView(context);
            previewTextView.setSingleLine(true);
            previewTextView.setEllipsize(TextUtils.TruncateAt.END);
            previewTextView.setTextColor(ContextCompat.getColor(context, 2131099768));
            previewTextView.setTextSize(2, 14.0f);
            previewRow.addView(previewTextView, new LinearLayout.LayoutParams(0, -2, 1.0f));

            ImageView muteIcon = new ImageView(context);
            muteIcon.setImageResource(2131230973);
            muteIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, 2131099765)));
            muteIcon.setContentDescription(context.getString(R.string.conversation_priority_muted_description));
            int iconSize = toPixels(context, 14);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.leftMargin = toPixels(context, 8);
            previewRow.addView(muteIcon, iconParams);

            View divider = new View(context);
            divider.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(-1, 1, 80);
            // The 72 dp inset equals the 12 dp row padding plus the 48 dp avatar plus the 12 dp
            // column margin, so the divider starts under the text.
            dividerParams.leftMargin = toPixels(context, 72);
            swipeContainer.addView(divider, dividerParams);

            // The foreground container becomes revealPane and the action pane becomes contentPane.
            // revealWidth starts at 0, so a new row starts closed.
            swipeLayout.revealPane = swipeContainer;
            swipeLayout.contentPane = contentPane;
            swipeLayout.maxRevealWidth = totalWidth;
            swipeLayout.revealParent = this.itemListener;
            swipeLayout.setRevealWidth(0);

            ConversationViews views = new ConversationViews(swipeContainer, avatarView, nameTextView,
                    previewTextView, timeTextView, unreadBadge, muteIcon,
                    pinAction, readAction, deleteAction, divider);
            // The view bundle rides on the tag of the layout from which the holder is built.
            swipeLayout.setTag(views);
            return new MessageRowHolder(swipeLayout);
        }

        Context context = parent.getContext();
        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setGravity(17);
        footerLayout.setOrientation(0);
        footerLayout.setPadding(toPixels(context, 16), toPixels(context, 10),
                toPixels(context, 16), toPixels(context, 14));
        // The footer has a fixed 52 dp height whatever its text.
        int itemHeight = toPixels(context, 52);
        footerLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, itemHeight));

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        int progressSize = toPixels(context, 22);
        footerLayout.addView(progressBar, new LinearLayout.LayoutParams(progressSize, progressSize));

        TextView statusTextView = new TextView(context);
        statusTextView.setTextColor(ContextCompat.getColor(context, 2131099791));
        statusTextView.setTextSize(2, 13.0f);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
        statusParams.leftMargin = toPixels(context, 8);
        footerLayout.addView(statusTextView, statusParams);

        // Same tag scheme as the rows, with the spinner and text the footer bind needs.
        footerLayout.setTag(new LoadingViews(progressBar, statusTextView));
        return new LayoutHolder(footerLayout);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Footer holders keep nothing that needs clearing.
        if (!(holder instanceof MessageRowHolder)) {
            return;
        }

        MessageRowHolder messageRowHolder = (MessageRowHolder) holder;
        // Clearing the remembered id and pin makes the next bind's check close the row. Dropping
        // the listeners releases the conversation each one captured.
        messageRowHolder.pendingText = null;
        messageRowHolder.selected = false;
        messageRowHolder.holder.setOpen(false, false);
        ConversationViews views = messageRowHolder.rowViews;
        views.h.setOnClickListener(null);
        views.i.setOnClickListener(null);
        views.j.setOnClickListener(null);
        View contentView = views.a;
        contentView.setOnClickListener(null);
        contentView.setOnLongClickListener(null);
    }

    @Override
    public final void onCurrentListChanged(List oldList, List newList) {
        // Rebinds the rows whose divider depends on being last; nothing happens when either list
        // is empty or the last id is unchanged. Otherwise, the old last conversation is rebound at
        // its new index if it is still present, and the new last row is rebound. For old [a, b, c]
        // and new [a, c, d], positions 1 and 2 are notified.
        if (oldList.isEmpty() || newList.isEmpty()) {
            return;
        }

        String lastConversationId = ((Conversation) oldList.get(oldList.size() - 1)).conversationId;
        if (lastConversationId.equals(((Conversation) newList.get(newList.size() - 1)).conversationId)) {
            return;
        }

        int newListSize = newList.size();
        for (int i = 0; i < newListSize; i++) {
            String conversationIdInList = ((Conversation) newList.get(i)).conversationId;
            if (lastConversationId.equals(conversationIdInList)) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(newList.size() - 1);
    }
}
