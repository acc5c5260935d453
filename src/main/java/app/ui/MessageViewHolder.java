/*
 * Binds one chat message row inside a RecyclerView. bind() first cancels any delayed callback left
 * from the previous binding. It then fills the avatar, the quote line and one content container
 * (text, image, voice, download or contact), which also becomes the row's layout anchor, and
 * attaches click and long-click listeners to it. Last it works out the status views and may post
 * hideTask after a delay. Image state lives on the holder between binds (bound id, last URL, load
 * requests, progressState), so rebinding the same message keeps its image and can animate
 * progress, while reset() clears that state when a different message arrives. buildAndShowMenu
 * picks the action entries for a message from its fields and status, and showMenu shows them as a
 * row of cells in a popup window near the anchor.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.chat2.MainThreadTask;
import app.chat2.Message2;
import app.chat2.MessageType;
import app.chat2.UserIdentity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chat2.ReplyRef;
import com.melnobex.host.R;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public final HighlightAvatarLayout messageView;
    public final BubbleViews         views;
    /**
     * Posted by bind with a computed delay and removed at the start of every bind, so a callback
     * scheduled for an earlier item never runs after the row has been recycled.
     */
    public final MainThreadTask      hideTask;

    /**
     * Image loads started by bind. Finished entries, whose request is null, are pruned before a
     * new load is added, and reset() cancels every entry and empties the list.
     */
    public final ArrayList<BitmapTarget> loadRequests    = new ArrayList<>();
    /**
     * item.b of the message whose image state this holder keeps. It is null after reset(), so the
     * next image bind takes the reset branch.
     */
    public       String                  boundMessageId;
    /**
     * URL of the last started image load. bind starts no new load when the URL equals this or
     * pendingImageUrl.
     */
    public       String                  lastImageUrl;
    public       String                  pendingImageUrl;
    /**
     * True once setImageSize has run with item.t and item.u both positive. While it is false, a
     * rebind of the same message tries the sizing again.
     */
    public       boolean                 durationKnown;
    /**
     * Set when hideTask is posted and cleared at the start of every bind.
     */
    public       boolean                 callbackPending;
    /**
     * Last viewMode given to applyProgressState. It starts at 4, which hides every overlay, and a
     * 1 followed by another 1 is the only case that animates the ring.
     */
    public       int                     progressState   = 4;

    public MessageViewHolder(HighlightAvatarLayout messageView) {
        super(messageView);
        this.messageView = messageView;
        // The row must carry its BubbleViews as its tag before this holder is built. A tag of any
        // other type makes this cast throw.
        this.views       = (BubbleViews) messageView.getTag();
        this.hideTask    = new MainThreadTask(1, this);
    }

    // -------------------------------------------------------------------------
    // Bind
    // -------------------------------------------------------------------------

    public static void bind(
        final MessageViewHolder holder,
        final MessageItem       item,
        final ConversationFragment   fragment,
        final boolean           selectable,
        final boolean           playing,
        final boolean           showDetails
    ) {
        // Clearing the pending callback first keeps a delay posted for the previous item from
        // firing on the newly bound one.
        holder.callbackPending = false;
        holder.messageView.removeCallbacks(holder.hideTask);
        // The animation is cancelled only when the row switches to a different item.b. Rebinding
        // the same id lets a running animation continue.
        if (!item.b.equals(holder.messageView.title)) holder.messageView.cancelAnimation();
        holder.messageView.title = item.b;

        final Context context = holder.messageView.getContext();
        // Layout is requested only when the direction actually changes.
        if (holder.messageView.rightToLeft != item.e) {
            holder.messageView.rightToLeft = item.e;
            holder.messageView.requestLayout();
        }

        // Avatar / other user
        holder.views.a
            .setAvatar(item.g, item.h);
        // The avatar is clickable and focusable only when item.f is non-null.
        holder.views.a
            .setOnClickListener(item.f == null ? null : new ItemMenuListener(fragment, item, 3));
        holder.views.a
            .setClickable(item.f != null);
        holder.views.a
            .setFocusable(item.f != null);
        // selText is null when item.i or item.f is null. Otherwise it is item.i, or item.f when
        // item.i is empty. Example: i = "" and f = "x" gives "x", and the avatar is long-clickable
        // only when the result is non-null.
        final String selText = (item.i == null
                              || item.f == null)
                                  ? null
                                  : item.i
                                        .isEmpty()
                                            ? item.f
                                            : item.i;
        holder.views.a
            .setOnLongClickListener(selText == null ? null : new TextSelectLongClickListener(fragment, item, selText));
        holder.views.a
            .setLongClickable(selText != null);

        // Title and alignment
        final boolean hasText = item.i != null && !item.i.isEmpty();
        // The text is reset to "" when hidden, so a recycled row never shows text left over from
        // another item.
        holder.views.c
            .setVisibility(hasText ? View.VISIBLE : View.GONE);
        holder.views.c
            .setText(hasText ? item.i : "");
        holder.views.b
            .setGravity(item.e
                         ? Gravity.END
                         : Gravity.START);

        // Inline quote
        final ReplyRef quote = item.C;
        holder.views.d
            .setVisibility(quote == null
                            ? View.GONE
                            : View.VISIBLE);
        // Every quote field is cleared because the holder is reused, and a stale listener would
        // otherwise still point at an old quote.
        if (quote == null) {
            holder.views.d
                .setText("");
            holder.views.d
                .setOnClickListener(null);
            holder.views.d
                .setContentDescription(null);
        } else {
            final String preview = ChatMessageAdapter.buildLabel(context, quote);
            // The sender prefix is dropped when senderName is empty. Example: sender "A" and
            // preview "hi" show "A: hi". senderName must be non-null, because isEmpty is called on
            // it.
            holder.views.d
                .setText(quote.senderName.isEmpty() ? preview : quote.senderName + ": " + preview);
            holder.views.d
                .setContentDescription(context.getString(R.string.quoted_message_label, quote.senderName, preview));
            holder.views.d
                .setOnClickListener(new ActionClickListener(fragment, 1, quote));
        }

        // State flags
        final boolean hasImage    = item.p != null;
        final boolean showMedia   = item.A && hasImage && item.w != null;
        final boolean hasVoice    = item.r != null;
        // An image whose item.w is non-null but whose item.A is false shows the image container
        // and the download container together, because showMedia is false in that case.
        final boolean hasDownload = item.w != null && !showMedia;
        final boolean hasContact  = item.B != null;
        // Media state shown over the image; 4 hides every overlay
        final int     viewMode    = item.A && item.w != null
                                        ? item.l == 1 || showDetails
                                              ? 1
                                              : item.l == 2
                                                    ? 2
                                                    : item.l == 3 && !item.w.isEmpty()
                                                          ? 3
                                                          : 4
                                        : 4;
        // viewMode is 1 when item.l is 1 or details are shown, 2 for l == 2, and 3 for l == 3 with
        // a non-empty item.w. Otherwise it is 4, and it is always 4 unless item.A holds and item.w
        // is non-null. effectiveViewMode also needs an image. Example: A true, w "x", l 3 and no
        // details give 3.
        final int effectiveViewMode = showMedia ? viewMode : 4;

        // Containers and anchor
        holder.views.e
            .setVisibility((!hasImage
                            && !hasVoice
                            && !hasDownload
                            && !hasContact)
                                ? View.VISIBLE
                                : View.GONE);
        // The plain text container is shown only when none of the image, voice, download or
        // contact containers apply.
        holder.views.f
            .setVisibility(hasImage
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.l
            .setVisibility(hasVoice
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.m
            .setVisibility(hasDownload
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.n
            .setVisibility(hasContact
                            ? View.VISIBLE
                            : View.GONE);
        // The anchor is picked in a fixed order: image, voice, download, contact, then text.
        // Example: a voice item that also has a contact anchors on views.l. The row relays out
        // only when the anchor changes.
        final View anchorView = hasImage
                                    ? holder.views.f
                                    : hasVoice
                                        ? holder.views.l
                                        : hasDownload
                                            ? holder.views.m
                                            : hasContact
                                                ? holder.views.n
                                                : holder.views.e;
        if (holder.messageView.anchorView != anchorView) {
            holder.messageView.anchorView = anchorView;
            holder.messageView.requestLayout();
        }

        // Text
        holder.views.e
            .setText(item.c);
        // Text color and bubble background both follow item.e, so both must be set on every bind
        // of a recycled row.
        holder.views.e
            .setTextColor(ContextCompat.getColor(context, item.e
                                                    ? R.color.text_inverse
                                                    : R.color.text_primary));
        holder.views.e
            .setBackgroundResource(item.e
                                       ? R.drawable.bubble_outgoing
                                       : R.drawable.bubble_incoming);

        // Image
        if (hasImage) {
            // For the same message the loaded image is kept, and sizing is retried only if it
            // never succeeded.
            if (item.b
                .equals(holder.boundMessageId)) {
                if (!holder.durationKnown && item.t > 0 && item.u > 0) {
                    holder.setImageSize(context, item.t, item.u);
                    holder.durationKnown = true;
                }
            } else {
                // For a new message, reset() cancels loads and clears the drawable. The ring is
                // zeroed without animation, and progressState is forced to 4, so the following
                // applyProgressState cannot animate from the previous message's progress.
                holder.reset();
                holder.boundMessageId = item.b;
                holder.progressState  = 4;
                final ProgressRingView ring = holder.views.j;
                if (ring.animator != null) ring.animator.cancel();
                ring.animator = null;
                ring.progress = 0;
                ring.animatedProgress = 0.0F;
                ring.invalidate();
                // setImageSize still runs when the dimensions are unknown, and then falls back to
                // a 180 dp square.
                holder.durationKnown = item.t > 0 && item.u > 0;
                holder.setImageSize(context, item.t, item.u);
            }
            // item.q is preferred over item.p. imageUrl is non-null here, because hasImage
            // requires item.p.
            final String imageUrl = item.q != null
                                        ? item.q
                                        : item.p;
            // views.h is shown only while media is not shown and no drawable has loaded yet.
            holder.views.h
                .setVisibility(!showMedia && holder.views.g.getDrawable() == null
                                    ? View.VISIBLE
                                    : View.GONE);

            final String boundId = item.b;
            // A load starts only when the URL differs from both the pending URL and the last URL,
            // so rebinding with an unchanged URL does not restart it.
            if (!imageUrl.equals(holder.pendingImageUrl) && !imageUrl.equals(holder.lastImageUrl)) {
                holder.lastImageUrl = imageUrl;
                // Drop requests that have already finished
                final Iterator<BitmapTarget> iter = holder.loadRequests
                    .iterator();
                while (iter.hasNext()) {
                    final BitmapTarget next = iter.next();
                    final boolean finished;
                    // A request is read under ImageCache.MEMORY_LOCK, and a null request marks a
                    // finished load that can be dropped from the list.
                    synchronized (ImageCache.MEMORY_LOCK) {
                        finished = next.request == null;
                    }
                    if (finished) iter.remove();
                }
                holder.loadRequests
                    .add(
                         ImageCache
                             .loadImage(
                                        context,
                                        imageUrl,
                                        1024,
                                        104857600,
                                        new ImageLoadCallback2(holder, boundId, imageUrl, fragment, context, showMedia)
                         )
                    );
            }

            // This runs before the content-description override below, so for mode 3 without a
            // drawable play_video replaces the play_audio text set here.
            holder.applyProgressState(context, item, effectiveViewMode);
            if (holder.views.g.getDrawable() == null) {
                // When no drawable is loaded yet, an image with media hidden is described as tap
                // to download.
                if (!showMedia) {
                    holder.views.f
                        .setContentDescription(context.getString(R.string.tap_to_download));
                } else switch (effectiveViewMode) {
                    case 3: {
                        holder.views.f
                            .setContentDescription(context.getString(R.string.play_video));
                        break;
                    }
                }
            }

            // Mode 2 with item.n opens menu action 0, mode 3 opens a popup, and hidden media opens
            // menu action 1. Mode 1, mode 4, or mode 2 without item.n leave no click listener.
            if (showMedia && effectiveViewMode == 2 && item.n != null) {
                holder.views.f
                    .setOnClickListener(new ItemMenuListener(fragment, item, 0));
            } else if (showMedia && effectiveViewMode == 3) {
                holder.views.f
                    .setOnClickListener(new PopupClickListener(fragment, item, context, 0));
            } else if (!showMedia) {
                holder.views.f
                    .setOnClickListener(new ItemMenuListener(fragment, item, 1));
            } else {
                holder.views.f
                    .setOnClickListener(null);
            }
            holder.views.f
                .setOnLongClickListener(new MessageLongClickListener(item, fragment, selectable, 0));
        } else {
            // Without an image the holder state is cleared, and applyProgressState(4) hides every
            // overlay, zeroes the ring and records progressState 4.
            holder.reset();
            holder.applyProgressState(context, item, 4);
            holder.views.f
                .setOnClickListener(null);
            holder.views.f
                .setOnLongClickListener(null);
        }

        // Audio
        if (hasVoice) {
            final VoiceMessageView voiceView = holder.views.l;
            voiceView.outgoing   = item.e;
            // Duration is clamped to 1000–60000 ms and progress to 0–100. Example: s = 500 becomes
            // 1000, and v = 150 becomes 100.
            voiceView.durationMs = Math.max(1000L, Math.min(60000L, item.s));
            voiceView.progress   = Math.max(0, Math.min(100, item.v));
            final boolean playingChanged = voiceView.playing != playing;
            voiceView.playing = playing;
            // The ticker is touched only on a change of playing state. It is removed first so it
            // is never posted twice, then frame 1 is shown and the ticker posted after 250 ms when
            // playing, or frame 3 is shown when stopped.
            if (playingChanged) {
                final Runnable tick = voiceView.frameTicker;
                voiceView.removeCallbacks(tick);
                voiceView.frame = playing ? 1 : 3;
                if (playing) voiceView.postDelayed(tick, 250L);
            }
            // The spoken duration comes from durationSeconds, which uses the clamped durationMs.
            voiceView
                .setContentDescription(voiceView.getResources().getString(playing
                                                                              ? R.string.voice_playing
                                                                              : R.string.voice_message,
                                                                          Integer.valueOf(voiceView.durationSeconds())));
            voiceView
                .requestLayout();
            voiceView
                .invalidate();
            holder.views.l
                .setOnClickListener(new ItemMenuListener(fragment, item, 2));
            holder.views.l
                .setOnLongClickListener(new MessageLongClickListener(item, fragment, selectable, 1));
        } else {
            holder.views.l
                .setOnClickListener(null);
            holder.views.l
                .setOnLongClickListener(null);
        }

        // Download
        if (hasDownload) {
            // Uploading means item.e is true, item.l is 1 and progress is below 100.
            final boolean isUploading = item.e && item.l == 1
                                            && item.v < 100;
            holder.views.m
                .bind(item.x, item.z, item.v, isUploading);
            // This listener gets the raw viewMode, because effectiveViewMode is always 4 for a
            // download item (hasDownload implies media is not shown).
            holder.views.m
                .setOnClickListener(new MediaClickListener(item, viewMode, fragment, context));
            holder.views.m
                .setOnLongClickListener(new MessageLongClickListener(item, fragment, selectable, 2));
        } else {
            holder.views.m
                .setOnClickListener(null);
            holder.views.m
                .setOnLongClickListener(null);
        }

        // Contact
        if (hasContact) {
            final UserIdentity contact = item.B;
            // Both the contact avatar and the name label are filled from contact.userId.
            holder.views.n
                .avatar
                .setAvatar(contact.userId, contact.userHash);
            holder.views.n
                .nameView
                .setText(contact.userId);
            holder.views.n
                .setOnClickListener(new ItemMenuListener(fragment, item, 4));
            holder.views.n
                .setOnLongClickListener(new MessageLongClickListener(item, fragment, selectable, 3));
        } else {
            holder.views.n
                .setOnClickListener(null);
            holder.views.n
                .setOnLongClickListener(null);
        }

        // showStatus and showReply never hold together. Status needs l == 1 or details, and reply
        // needs l == 2 without details.
        final boolean showStatus = item.e && (item.l == 1 || showDetails);
        final boolean showReply  = item.e && item.l == 2 && !showDetails;
        // isIdle can be true only for image, voice or download rows, and then only when item.v has
        // reached 100.
        final boolean isIdle     = hasImage
                                    || hasVoice
                                    || hasDownload
                                    ? item.v >= 100
                                    : false;
        // The date is shown when status is shown and one of three things holds: details are on,
        // the row is text only, or its media is at 100. It is never shown while media is shown.
        final boolean showDate   = showStatus
                                       && (showDetails
                                               || (!hasImage
                                                       && !hasVoice
                                                       && !hasDownload)
                                               || isIdle)
                                       && !showMedia;
        final long    sentAt     = item.j;
        final long    now        = System.currentTimeMillis();
        // timeDelay is -1 when no date is shown and 0 with details. Otherwise it is what remains
        // of 2 s since item.j, floored at 0. Example: 500 ms after sending gives 1500, and 3 s
        // after gives 0. A timestamp in the future counts as 0 elapsed and gives 2000.
        final long    timeDelay  = !showDate
                                       ? -1L
                                       : showDetails
                                           ? 0L
                                           : Math.max(0L, 2_000L - Math
                                               .max(0L, now - sentAt));

        // Status and actions
        final boolean showTime     = timeDelay == 0L;
        // The time view appears only once the delay is used up. Before that, hideTask is posted
        // for the remaining time.
        final boolean showMenu     = showReply;
        // The queued label needs item.m other than 1, and also needs neither the status nor the
        // reply view to be shown.
        final boolean showQueued   = item.m != 1
                                         && !showStatus
                                         && !showReply;
        // The container becomes INVISIBLE rather than GONE, so it keeps its space when all three
        // indicators are hidden.
        holder.views.o
            .setVisibility((!showTime
                            && !showMenu
                            && !showQueued)
                                ? View.INVISIBLE
                                : View.VISIBLE);
        holder.views.p
            .setVisibility(showTime
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.q
            .setVisibility(showMenu
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.r
            .setVisibility(showQueued
                            ? View.VISIBLE
                            : View.GONE);
        holder.views.r
            .setText(R.string.sending);
        holder.views.q
            .setOnClickListener(showMenu
                                    ? new ItemMenuListener(item, fragment)
                                    : null);
        holder.views.q
            .setOnLongClickListener(showMenu
                                        ? new LongClickAction(fragment, 0, item)
                                        : null);
        // The text bubble always gets a long-click listener, whatever content is shown.
        holder.views.e
            .setOnLongClickListener(new MessageLongClickListener(item, fragment, selectable, 4));

        // Auto-hide after delay
        if (timeDelay > 0L) {
            // Only a positive delay posts hideTask, and the flag records that a callback is
            // pending until the next bind clears both.
            holder.callbackPending = true;
            holder.messageView
                .postDelayed(holder.hideTask, timeDelay);
        }
    }

    // -------------------------------------------------------------------------
    // Popup menu builder
    // -------------------------------------------------------------------------

    public static void showMenu(View anchor, ArrayList<DelayedTask> entries) {
        // An empty list shows no popup at all.
        if (entries.isEmpty()) return;

        final Context context    = anchor.getContext();
        final int     entryWidth = ChatMessageAdapter.dpToPx(context, 60);
        final int     barHeight  = ChatMessageAdapter.dpToPx(context, 70);
        // Width is 60 dp per entry plus 12 dp for the horizontal padding. Example: 3 entries give
        // 192 dp.
        final int     width      = entries.size() * entryWidth + ChatMessageAdapter.dpToPx(context, 12);

        final LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(
            ChatMessageAdapter.dpToPx(context, 6),
            ChatMessageAdapter.dpToPx(context, 4),
            ChatMessageAdapter.dpToPx(context, 6),
            ChatMessageAdapter.dpToPx(context, 4)
        );
        bar.setBackgroundResource(R.drawable.bubble_popup);

        // The popup is created non-focusable. It is outside-touchable with a transparent
        // background drawable, so touches outside it can dismiss it.
        final PopupWindow popup = new PopupWindow(bar, width, barHeight, false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(ChatMessageAdapter.dpToPx(context, 8));

        for (final DelayedTask entry : entries) {
            final LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.drawable.popup_item_bg);
            // entry.priority is used as a string resource for both the description and the label,
            // and entry.delayMs as the icon's drawable resource.
            cell.setContentDescription(context.getString(entry.priority));

            final ImageView icon = new ImageView(context);
            icon.setImageResource(entry.delayMs);
            final int iconSize = ChatMessageAdapter.dpToPx(context, 18);
            cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            final TextView label = new TextView(context);
            label.setText(entry.priority);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setGravity(Gravity.CENTER);
            final LinearLayout.LayoutParams labelP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            labelP.topMargin = ChatMessageAdapter.dpToPx(context, 4);
            cell.addView(label, labelP);

            // Each cell's listener gets the popup and its entry.
            cell.setOnClickListener(new ActionClickListener(popup, 0, entry));
            bar.addView(cell, new LinearLayout.LayoutParams(entryWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        final int[] loc     = new int[2];
        anchor.getLocationInWindow(loc);
        final View  root    = anchor.getRootView();
        final int   margin  = ChatMessageAdapter.dpToPx(context, 8);
        final int   yOffset = ChatMessageAdapter.dpToPx(context, 6);
        // The popup is centered on the anchor, then clamped between the left margin and the root
        // width minus the popup width minus the margin. Example: an anchor at x 10 with width 40
        // and a popup width of 192 gives -66, which is raised to the margin.
        final int   x       = Math.max(margin, Math.min(
            loc[0] + anchor.getWidth() / 2 - width / 2,
            root.getWidth() - width - margin
        ));
        // The popup goes above the anchor by its height plus 6 dp.
        int copyY = loc[1] - barHeight - yOffset;
        // Not enough room above the anchor: show it below instead
        if (copyY < margin)
            copyY = Math.min(root.getHeight() - barHeight - margin, loc[1] + anchor.getHeight() + yOffset);
        popup.showAtLocation(root, Gravity.TOP | Gravity.START, x, Math.max(margin, copyY));
    }

    public static void buildAndShowMenu(
        final View        anchor,
        final MessageItem item,
        final ConversationFragment  fragment,
        final boolean     selectable
    ) {
        // Entries are added in a fixed order, and that order is the left-to-right order of the
        // cells.
        final ArrayList<DelayedTask> entries = new ArrayList<>();
        if (item.d) entries
            .add(new DelayedTask(R.string.info, R.drawable.ic_info, new MenuAction(fragment, item, 0)));
        final Message2 msg = item.o;
        // Quote needs a message with status 1 whose type is neither SYSTEM nor UNSUPPORTED.
        if (msg != null && msg.status == 1 && msg.type != MessageType.SYSTEM
            && msg.type != MessageType.UNSUPPORTED)
            entries
                .add(new DelayedTask(R.string.quote, R.drawable.ic_reply, new MenuAction(fragment, item, 1)));

        // Select is offered only when the caller passes selectable and the message type reports
        // itself displayable.
        if (selectable && msg != null && msg.status == 1 && msg.type.isDisplayable())
            entries.add(
                        new DelayedTask(R.string.select, R.drawable.ic_check, new MenuAction(fragment, item, 2))
            );

        // item.l is either 2 or 3, never both, so at most one share entry is added, as action 4 or
        // action 6.
        if (item.l == 2 && item.n != null) {
            entries
                .add(new DelayedTask(R.string.save_attachment, R.drawable.ic_save, new MenuAction(fragment, item, 3)));
            entries
                .add(new DelayedTask(R.string.share, R.drawable.ic_share, new MenuAction(fragment, item, 4)));
        }
        if (item.e && item.l == 3 && msg != null
            && msg.status == 1)
            entries.add(
                        new DelayedTask(R.string.more, R.drawable.ic_more, new MenuAction(fragment, item, 5))
            );

        // Share for l == 3 only excludes status 3, while "more" above needs item.e and status 1.
        if (item.l == 3 && msg != null && msg.status != 3)
            entries
                .add(new DelayedTask(R.string.share, R.drawable.ic_share, new MenuAction(fragment, item, 6)));

        showMenu(anchor, entries);
    }

    // -------------------------------------------------------------------------
    // Image sizing
    // -------------------------------------------------------------------------

    public final void setImageSize(final Context context, final long w, final long h) {
        final int[] size;
        // Aspect ≥ 1.2 gets a 240×180 dp box, ≤ 0.83 gets 180×240, and anything else gets 220
        // square. The image is scaled uniformly to fit the box and never enlarged. Example:
        // 2000×1000 at density 2 gives a 480×360 box, a ratio of min(0.24, 0.36) = 0.24, and a
        // size of 480×240.
        if (w > 0 && h > 0) {
            final double d = (double) w / h;
            final int    widthDp, heightDp;
            if (d >= 1.2)       { widthDp = 240; heightDp = 180; }
            else if (d <= 0.83) { widthDp = 180; heightDp = 240; }
            else                { widthDp = 220; heightDp = 220; }
            final float density = context.getResources().getDisplayMetrics().density;
            final int   maxW    = (int) Math.min(w, Math.round(widthDp * density));
            final int   maxH    = (int) Math.min(h, Math.round(heightDp * density));
            final double ratio  = Math.min((double) maxW / w, (double) maxH / h);
            final int    dW     = Math.max(1, (int) Math.round(w * ratio));
            final int    dH     = Math.max(1, (int) Math.round(h * ratio));
            size = new int[] { dW, dH };
        } else {
            size = new int[] { ChatMessageAdapter.dpToPx(context, 180), ChatMessageAdapter.dpToPx(context, 180) };
        }
        final LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) views.f.getLayoutParams();
        // views.f must sit in a LinearLayout for this cast, and its params are reassigned only
        // when the size changes.
        if (params.width != size[0] || params.height != size[1]) {
            params.width  = size[0];
            params.height = size[1];
            views.f.setLayoutParams(params);
        }
        // FIT_CENTER is used for aspects between 1/3 and 3, and CENTER_CROP beyond them. Unknown
        // dimensions count as 1.0.
        final double d = w > 0 && h > 0 ? (double) w / h : 1.0;
        views.g.setScaleType(
            d <= 3.0 && d >= 1.0 / 3.0
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP
        );
    }

    // -------------------------------------------------------------------------
    // Progress state
    // -------------------------------------------------------------------------

    public final void applyProgressState(
        final Context     context,
        final MessageItem item,
        final int         viewMode
    ) {
        // Only the previous state tells whether to animate, so it must be read before it is
        // overwritten.
        final boolean animate = progressState == 1 && viewMode == 1;
        progressState = viewMode;

        // Modes 3, 1 and 2 each show one of views.i, views.j and views.k, and mode 4 hides all
        // three.
        views.i
            .setVisibility(viewMode == 3 ? View.VISIBLE : View.GONE);
        final ProgressRingView bar    = views.j;
        bar
            .setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
        views.k
            .setVisibility(viewMode == 2 ? View.VISIBLE : View.GONE);

        final View             anchor = views.f;
        if (viewMode == 1) {
            final int target = Math.max(0, Math.min(100, item.v));
            // Nothing changes when the target equals the current progress and no animator is
            // running.
            if (target != bar.progress || bar.animator != null) {
                bar.progress = target;
                if (bar.animator != null) bar.animator.cancel();
                bar.animator = null;
                // The ring animates from its current drawn value over 180 ms only while attached
                // to a window. Otherwise it jumps straight to the target.
                if (animate && bar.isAttachedToWindow()) {
                    bar.animator = ValueAnimator.ofFloat(bar.animatedProgress, target);
                    bar.animator
                        .setDuration(180);
                    bar.animator
                        .setInterpolator(new DecelerateInterpolator());
                    bar.animator
                        .addUpdateListener(new AnimatedValueListener(bar, 3));
                    bar.animator
                        .addListener(new AnimationEndListener(bar, 4));
                    bar.animator
                        .start();
                } else {
                    bar.animatedProgress = target;
                    bar.invalidate();
                }
            }
            anchor
                .setContentDescription(context.getString(R.string.loading));
        } else {
            // Any mode other than 1 stops the animation and zeroes the ring.
            if (bar.animator != null) bar.animator.cancel();
            bar.animator = null;
            bar.progress = 0;
            bar.animatedProgress = 0.0F;
            bar.invalidate();
            // Mode 2 announces open media and mode 3 play audio. Mode 4 says loading failed when
            // item.A is set, and no description otherwise.
            if (viewMode == 2)
                anchor
                    .setContentDescription(context.getString(R.string.open_media));
            else if (viewMode == 3)
                anchor
                    .setContentDescription(context.getString(R.string.play_audio));
            else if (item.A)
                anchor
                    .setContentDescription(context.getString(R.string.loading_failed));
            else anchor
                .setContentDescription(null);
        }
    }

    // -------------------------------------------------------------------------
    // Reset
    // -------------------------------------------------------------------------

    public final void reset() {
        // Every pending load is cancelled before the list is cleared. The id and URLs are nulled
        // so the next bind starts a fresh load, and the drawable and views.h are cleared with
        // them.
        for (final BitmapTarget target : loadRequests)
            target.cancel();
        loadRequests.clear();
        boundMessageId  = null;
        lastImageUrl    = null;
        pendingImageUrl = null;
        durationKnown   = false;
        views.g
            .setImageDrawable(null);
        views.h
            .setVisibility(View.GONE);
    }

}
