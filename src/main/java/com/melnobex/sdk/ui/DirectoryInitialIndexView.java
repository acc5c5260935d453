/*
 * Vertical strip of index letters that turns a finger position into one of items and reports it.
 * While the strip is usable, dispatchTouchEvent sends every touch straight to onTouchEvent. On
 * down it asks the parent not to intercept, then calls selectByY on down, move and up; child i is
 * taken to stand for items[i]. selectByY maps the Y to a child index and, only when the index
 * changes, updates the floating preview popup and calls the listener. Up and cancel hide the popup
 * and reset currentIndex to -1, so the next gesture fires again even on the same letter.
 */
package com.melnobex.sdk.ui;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import app.ui.ShareCallback;

public final class DirectoryInitialIndexView extends LinearLayout {
    public String previewValue;
    public final TextView previewText;
    /**
     * Shows the touched letter beside the strip; it is not touchable, so it never takes the
     * finger's events.
     */
    public final PopupWindow popup;
    public List items = Collections.emptyList();
    /**
     * -1 means nothing is selected in the current gesture.
     */
    public int currentIndex = -1;
    public ShareCallback listener;

    public DirectoryInitialIndexView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.previewText = new TextView(context);
        previewText.setBackgroundResource(2131230974);
        previewText.setGravity(17);
        previewText.setImportantForAccessibility(2);
        previewText.setPadding(0, 0, dpToPx(16), 0);
        previewText.setTextColor(ContextCompat.getColor(context, 2131099791));
        previewText.setTextSize(2, 24.0f);
        previewText.setTypeface(Typeface.DEFAULT, 1);
        PopupWindow popupWindow = new PopupWindow(this.previewText, dpToPx(80), dpToPx(64), false);
        this.popup = popupWindow;
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setClippingEnabled(false);
        popupWindow.setTouchable(false);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(((float) dp) * getResources().getDisplayMetrics().density);
    }

    public final void selectByY(float touchY) {
        int height;
        int count = Math.min(getChildCount(), this.items.size());
        // Picks the first child whose bottom is at or below touchY, or the last child when touchY
        // is past them all. With bottoms 20, 40, 60, a touch at 45 picks 2 and one at 90 also
        // picks 2. With one or no child the index is 0, which is still valid for items because
        // onTouchEvent only runs this when items is non-empty.
        if (count <= 1 || touchY <= getChildAt(0).getBottom()) {
            height = 0;
        } else {
            height = count - 1;
            for (int i = 1; i < count; i++) {
                if (touchY <= getChildAt(i).getBottom()) {
                    height = i;
                    break;
                }
            }
        }
        if (height != this.currentIndex) {
            this.currentIndex = height;
            ShareCallback listener = this.listener;
            if (listener != null) {
                String str = (String) this.items.get(height);
                this.previewValue = str;
                this.previewText.setText(str);
                // With no children, height is 0 but there is no child to anchor the popup to, so
                // the preview is skipped while the listener still fires.
                if (isAttachedToWindow() && height >= 0 && height < getChildCount()) {
                    View rootView = getRootView();
                    View child = getChildAt(height);
                    int[] rootLocation = new int[2];
                    getLocationInWindow(rootLocation);
                    PopupWindow popupWindow = this.popup;
                    int height2 = popupWindow.getHeight();
                    // centre the preview on the touched letter, clamped to the root view
                    int top = (rootLocation[1] + child.getTop()) + (child.getHeight() / 2);
                    // Example at density 1: strip at window y 100 with child top 40 and height 20
                    // gives centre 150; a 64 px popup gives 150 - 32 = 118, which is kept between
                    // 0 and root height minus 64.
                    int max = Math.max(0, Math.min(top - (height2 / 2), rootView.getHeight() - height2));
                    // The horizontal offset is the root width minus the strip's window x plus 16
                    // dp, never negative.
                    int width = Math.max(0, (rootView.getWidth() - rootLocation[0]) + dpToPx(16));
                    if (popupWindow.isShowing()) {
                        popupWindow.update(width, max, popupWindow.getWidth(), height2);
                    } else {
                        popupWindow.showAtLocation(this, 8388661, width, max);
                    }
                }
                listener.onSelected(str);
            }
        }
    }

    public String getPreviewValueForTest() {
        return this.previewValue;
    }

    @Override
    public final void onDetachedFromWindow() {
        this.previewValue = null;
        if (this.popup.isShowing()) {
            this.popup.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int changedWidth, int changedHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(changedWidth, changedHeight, oldWidth, oldHeight);
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29+ the whole strip is excluded from system edge gestures so drags along it
            // reach this view; a zero size clears the exclusion.
            setSystemGestureExclusionRects((changedWidth <= 0 || changedHeight <= 0) ? Collections.emptyList() : Collections.singletonList(new Rect(0, 0, changedWidth, changedHeight)));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled() || getVisibility() != VISIBLE || this.items.isEmpty() || this.listener == null) {
            return super.dispatchTouchEvent(event);
        }
        // Child letter views never see touches while the strip is active.
        return onTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getVisibility() != VISIBLE || this.items.isEmpty() || this.listener == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Masked actions are 0 down, 1 up, 2 move and 3 cancel; any other action is consumed with
        // no effect.
        if (action != 0) {
            PopupWindow popupWindow = this.popup;
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        return true;
                    }
                    this.previewValue = null;
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (this.currentIndex != -1) {
                        this.currentIndex = -1;
                    }
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    return true;
                }
                selectByY(event.getY());
                return true;
            }
            // Up selects the final position, then clears the preview and selection the same way
            // cancel does.
            selectByY(event.getY());
            super.performClick();
            this.previewValue = null;
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (this.currentIndex != -1) {
                this.currentIndex = -1;
            }
            ViewParent parent2 = getParent();
            if (parent2 != null) {
                parent2.requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        ViewParent parent3 = getParent();
        if (parent3 != null) {
            // Keeps a scrolling parent from taking over the drag.
            parent3.requestDisallowInterceptTouchEvent(true);
        }
        selectByY(event.getY());
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
