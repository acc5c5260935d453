/*
 * Shows an emoji grid in a RecyclerView with a delete button pinned over its bottom corner, and
 * deletes text from the owner's input field through deleteEmoji. Size changes from onSizeChanged
 * and inset changes from setSafeBottomInset both end in applyWidth. applyWidth recomputes the
 * grid's column count, its centring padding and the button's margins. deleteEmoji reaches the
 * input only through the actions callback, so it does nothing until setActions has supplied one.
 * onDetachedFromWindow removes the posted updateRunnable and cancels the button's animation.
 */
package com.melnobex.sdk.ui;

import app.chat.RefreshTask;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ViewClickListener;

import app.ui.RemarkCallbacks;
import app.ui.MentionSpan;
import app.ui.ViewUtils;
import app.ui.EmojiCallback;
import app.ui.EmojiGridAdapter;
import app.ui.DragTouchListener;

public final class PopoEmojiPanelView extends FrameLayout {
    public static final int DEFAULT_STATE;
    public EmojiCallback actions;
    public int safeBottomInset;
    public boolean attached;
    public boolean pendingUpdate;
    /**
     * Starts at -1 so that the first positive width always differs by more than one pixel and is
     * applied.
     */
    public int lastWidth;
    public final RefreshTask updateRunnable;
    public final RecyclerView emojiList;
    public final GridLayoutManager gridLayoutManager;
    public final ImageButton deleteButton;

    static {
        DEFAULT_STATE = 0;
    }

    public PopoEmojiPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EmojiGridAdapter adapter = new EmojiGridAdapter(this);
        lastWidth = -1;
        updateRunnable = new RefreshTask(20, this);
        setBackgroundColor(ContextCompat.getColor(context, R.color.popo_panel));

        emojiList = new RecyclerView(context, null);
        emojiList.setId(R.id.popo_emoji_list);
        emojiList.setClipToPadding(false);
        emojiList.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Four columns is only the starting count; applyWidth replaces it once a real width is
        // known.
        gridLayoutManager = new GridLayoutManager(context, 4);
        emojiList.setLayoutManager(gridLayoutManager);
        emojiList.setAdapter(adapter);
        addView(emojiList, new FrameLayout.LayoutParams(-1, -1));

        deleteButton = new ImageButton(context);
        deleteButton.setId(R.id.popo_emoji_delete);
        deleteButton.setBackgroundResource(R.drawable.popo_raised_button);
        deleteButton.setContentDescription(getResources().getString(R.string.popo_text_edit_delete));
        deleteButton.setImageResource(R.drawable.popo_ic_backspace);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER);
        deleteButton.setMinimumWidth(0);
        deleteButton.setMinimumHeight(0);
        deleteButton.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        deleteButton.setOnClickListener(new ViewClickListener(6, this));
        deleteButton.setOnTouchListener(new DragTouchListener(this, 1));
        int actionGap = getResources().getDimensionPixelSize(R.dimen.popo_composer_action_gap);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.popo_composer_action_size),
                getResources().getDimensionPixelSize(R.dimen.popo_composer_action_height),
                8388693);
        deleteParams.rightMargin = actionGap;
        deleteParams.bottomMargin = actionGap;
        addView(deleteButton, deleteParams);
    }

    public final void applyWidth(int width, boolean force) {
        if (width <= 0) {
            return;
        }
        // Changes of one pixel or less are ignored unless forced. For example, with lastWidth
        // 1080, a width of 1081 returns early.
        int widthChanged = Math.abs(width - lastWidth) > 1 ? 1 : 0;
        if (!force && widthChanged == 0) {
            return;
        }
        lastWidth = width;
        int minWidth = dpToPx(46);
        int maxEmojiWidth = dpToPx(460);
        int safeMargin = dpToPx(4);
        int contentWidth = Math.min(maxEmojiWidth, Math.max(0, width));
        // Worked at density 2.0: minWidth 92, max 920, margin 8. A width of 1080 gives
        // contentWidth 920 and spanCount (920-16)/92 = 9. A width of 300 gives (300-16)/92 = 3,
        // which is raised to the floor of 4.
        int spanCount = Math.max(4, (contentWidth - safeMargin * 2) / Math.max(1, minWidth));
        contentWidth = Math.min(maxEmojiWidth, Math.max(0, width));
        // Center the grid horizontally inside the available width.
        int sideInset = Math.max(0, width - contentWidth) / 2;
        // Continuing the 1080 example: sideInset (1080-920)/2 = 80, plus the half-leftover
        // (920-9*92)/2 = 46, gives 126px of padding on each side.
        int horizontalPadding = sideInset + Math.max(0, contentWidth - minWidth * spanCount) / 2;
        // Setting the span count only when it differs avoids a needless relayout of the grid.
        if (gridLayoutManager.getSpanCount() != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
        }
        // The bottom padding includes safeBottomInset, and clipToPadding is off, so items scroll
        // beneath the inset but the last row can still be brought above it.
        emojiList.setPadding(horizontalPadding, dpToPx(14), horizontalPadding, dpToPx(12) + safeBottomInset);
        View deleteView = deleteButton;
        ViewGroup.MarginLayoutParams deleteParams =
                (ViewGroup.MarginLayoutParams) deleteView.getLayoutParams();
        int deleteGap = getResources().getDimensionPixelSize(R.dimen.popo_composer_action_gap);
        int bottomMargin = deleteGap + safeBottomInset;
        // Layout params are reassigned only on a real change, because applyWidth runs from
        // onSizeChanged and each setLayoutParams requests another layout.
        if (deleteParams.bottomMargin != bottomMargin
                || deleteParams.rightMargin != deleteGap) {
            deleteParams.rightMargin = deleteGap;
            deleteParams.bottomMargin = bottomMargin;
            deleteView.setLayoutParams(deleteParams);
        }
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Requires actions to be a RemarkCallbacks, since it is cast to one. The method deletes a
     * selected range, or else the whole visible character before the cursor, treating CRLF, flag
     * pairs and joined emoji as one unit.
     */
    public final void deleteEmoji() {
        EmojiCallback callback = actions;
        if (callback == null) {
            return;
        }
        EditText input = ((RemarkCallbacks) callback).owner.inputField;
        // Stops when there is no input, when the owner's canSend is false, or when
        // MentionSpan.removeMentionAtCursor returns true.
        if (input == null || !((RemarkCallbacks) callback).owner.canSend || MentionSpan.removeMentionAtCursor(input)) {
            return;
        }
        Editable text = input.getText();
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        // With no selection reported, the cursor is treated as sitting at the end of the text.
        if (selectionStart < 0 || selectionEnd < 0) {
            selectionStart = text.length();
            selectionEnd = selectionStart;
        }
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        // A non-empty selection is deleted as a range, and no character logic is applied.
        if (start != end) {
            text.delete(start, end);
            return;
        }
        if (start == 0) {
            return;
        }
        // Remove the whole character before the cursor: CRLF pairs, flag pairs and joined emoji sequences.
        int index = Math.max(0, Math.min(start, text.length()));
        if (index == 0) {
            text.delete(0, start);
            return;
        }
        int prevIndex = ViewUtils.previousCodePointIndex(text, index);
        int codePoint = Character.codePointAt(text, prevIndex);
        if (codePoint == '\n' && prevIndex > 0
                && Character.codePointBefore(text, prevIndex) == '\r') {
            index = ViewUtils.previousCodePointIndex(text, prevIndex);
        } else if (codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF && prevIndex > 0) {
            // Counts the whole run of regional indicators ending at the cursor. An even count
            // deletes the last pair, as in a two-indicator flag. An odd count, such as three,
            // deletes only the unpaired last one.
            int regionalCount = 1;
            int scanIndex = prevIndex;
            while (scanIndex > 0) {
                scanIndex = ViewUtils.previousCodePointIndex(text, scanIndex);
                int scanPoint = Character.codePointAt(text, scanIndex);
                if (scanPoint < 0x1F1E6 || scanPoint > 0x1F1FF) {
                    break;
                }
                regionalCount++;
            }
            index = regionalCount % 2 == 0 ? ViewUtils.previousCodePointIndex(text, prevIndex) : prevIndex;
        } else {
            // Steps back over code points that ViewUtils.isEmojiJoinerPart accepts, so the
            // deletion starts at their base code point.
            while (ViewUtils.isEmojiJoinerPart(codePoint) && prevIndex > 0) {
                prevIndex = ViewUtils.previousCodePointIndex(text, prevIndex);
                codePoint = Character.codePointAt(text, prevIndex);
            }
            index = prevIndex;
            // While a zero-width joiner (U+200D) precedes the current start, the loop steps past
            // the joiner, the component before it and that component's joiner parts. This removes
            // a whole joined sequence in one delete.
            while (index > 0) {
                int joinerIndex = ViewUtils.previousCodePointIndex(text, index);
                if (Character.codePointAt(text, joinerIndex) != 0x200D) {
                    break;
                }
                if (joinerIndex == 0) {
                    index = 0;
                    break;
                }
                index = ViewUtils.previousCodePointIndex(text, joinerIndex);
                while (index > 0 && ViewUtils.isEmojiJoinerPart(
                        Character.codePointAt(text, index))) {
                    index = ViewUtils.previousCodePointIndex(text, index);
                }
            }
        }
        text.delete(index, start);
    }

    @Override
    public final void onDetachedFromWindow() {
        attached = false;
        // Removes the pending refresh so that it cannot run against a detached view.
        removeCallbacks(updateRunnable);
        deleteButton.animate().cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Not forced, so one-pixel jitter in size does not redo the layout.
        applyWidth(w, false);
    }

    public void setActions(EmojiCallback value) {
        actions = value;
    }

    public void setSafeBottomInset(int value) {
        // Negative insets are clamped to 0. The reapply is forced because the width itself has not
        // changed, so the change filter in applyWidth would otherwise skip it.
        int clamped = Math.max(0, value);
        if (safeBottomInset == clamped) {
            return;
        }
        safeBottomInset = clamped;
        applyWidth(getWidth(), true);
    }
}
