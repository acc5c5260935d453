/*
 * Lays the first child over the other children: that content view is drawn in place and first,
 * while every other child is drawn shifted down by the content view's bottom edge whenever the
 * content view is visible. Touches get the same shift. The offset is taken at each ACTION_DOWN,
 * applied to every event of the gesture and cleared on up or cancel, so input lines up with what
 * was drawn.
 */
package com.melnobex.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PopoRevealRefreshLayout extends SwipeRefreshLayout {
    /**
     * The child whose bottom edge sets how far the other children are pushed down; it is read once
     * in the constructor.
     */
    public final View contentView;
    public float revealOffset;

    public PopoRevealRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = getChildAt(0);
        contentView.setElevation(0f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Taken once per gesture, so later events in the same gesture keep the offset seen at
            // touch-down even if the content view resizes or hides.
            revealOffset = contentView.getVisibility() == VISIBLE ? Math.max(0, contentView.getBottom()) : 0;
        }

        // Touches are shifted by the same offset the other children are drawn with.
        float offset = revealOffset;
        if (offset != 0) {
            // Moves the event up by the offset so children drawn lower receive coordinates in
            // their own unshifted layout.
            event.offsetLocation(0, -offset);
        }

        try {
            return super.dispatchTouchEvent(event);
        } finally {
            // Restores the event in finally, even if dispatch throws, so the caller sees the
            // coordinates it passed in.
            if (offset != 0) {
                event.offsetLocation(0, offset);
            }

            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                revealOffset = 0;
            }
        }
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == contentView) {
            return super.drawChild(canvas, child, drawingTime);
        }

        // Negative bottoms clamp to 0, which falls through to a normal draw.
        float offset = contentView.getVisibility() == VISIBLE
                ? Math.max(0, contentView.getBottom())
                : 0;
        if (offset == 0) {
            return super.drawChild(canvas, child, drawingTime);
        }

        int saveCount = canvas.save();
        canvas.translate(0f, offset);
        boolean changed = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return changed;
    }

    @Override
    public final int getChildDrawingOrder(int childCount, int drawingPosition) {
        int contentIndex = indexOfChild(contentView);
        if (contentIndex < 0) {
            return super.getChildDrawingOrder(childCount, drawingPosition);
        }
        // Draws the content view first so later children paint over it. Example with three
        // children and content at index 1: positions 0, 1, 2 give indices 1, 0, 2.
        if (drawingPosition == 0) {
            return contentIndex;
        }
        int nextIndex = drawingPosition - 1;
        return nextIndex < contentIndex ? nextIndex : drawingPosition;
    }

}
