/*
 * Reveals a pane of row actions by horizontal swipe. Dragging left widens contentPane up to
 * maxRevealWidth while revealPane slides left by the same amount. onInterceptTouchEvent and
 * onTouchEvent turn a horizontal move past the touch slop into a drag. settle decides on release
 * or cancel whether the row ends open or closed. setOpen animates the width through setRevealWidth
 * and uses the ConversationAdapter behind revealParent to close any other open row.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.chat2.ChatSdkDispatcher;

public final class SwipeRevealLayout extends FrameLayout {
    /**
     * Its target is cast to ConversationAdapter, whose rowView records the row currently open.
     */
    public ChatSdkDispatcher revealParent;
    public FrameLayout revealPane;
    public FrameLayout contentPane;
    public final int touchSlop;
    /**
     * Must be above 0 before setOpen does anything. setRevealWidth clamps currentWidth to
     * 0..maxRevealWidth.
     */
    public int maxRevealWidth;
    public int currentWidth;
    public boolean open;
    public float downX;
    public float downY;
    /**
     * currentWidth at touch-down. A drag's width is computed relative to it.
     */
    public int startWidth;
    public boolean dragging;
    public ValueAnimator widthAnimator;

    public SwipeRevealLayout(Context context) {
        super(context);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.setClipChildren(true);
    }

    /**
     * Ends a gesture. Without a drag it only closes an open row. With a drag it chooses the end
     * state and animates to it. deferred is true when called for a cancelled gesture.
     */
    public final void settle(float horizontalOffset, boolean deferred) {
        ViewParent parent = this.getParent();
        if(parent != null) {
            // Lets the parent intercept touches again after a drag disallowed it.
            parent.requestDisallowInterceptTouchEvent(false);
        }

        if(!this.dragging) {
            if(this.open) {
                this.setOpen(false, true);
            }

        } else {
            this.dragging = false;
            boolean open;
            if(deferred) {
                // A cancelled drag returns to where it started: open if startWidth was over half
                // the maximum. For example, 70 of 120 reopens.
                open = this.startWidth > this.maxRevealWidth / 2;
            } else {
                // On release, a move left by at least a quarter width opens and a move right by at
                // least a quarter closes. For example, with max 120, -30 opens and +30 closes.
                // Smaller moves keep whichever side of half width (60) the row was dragged to.
                open = horizontalOffset <= -((float)this.maxRevealWidth) / 4.0F || !(horizontalOffset >= (float)this.maxRevealWidth / 4.0F) && this.currentWidth >= this.maxRevealWidth / 2;
            }

            this.setOpen(open, true);
        }
    }

    /**
     * Clamps the width (with max 120, 150 becomes 120 and -10 becomes 0), widens contentPane to it
     * and shifts revealPane left by the same pixels. It shows the pane for any width above 0 but
     * leaves hiding it at 0 to setOpen.
     */
    public final void setRevealWidth(int width) {
        if(this.revealPane != null && this.contentPane != null) {
            int current = Math.max(0, Math.min(this.maxRevealWidth, width));
            this.currentWidth = current;
            if(current > 0) {
                this.contentPane.setVisibility(0);
            }

            LayoutParams params = (LayoutParams)this.contentPane.getLayoutParams();
            if(params.width != current) {
                params.width = current;
                this.contentPane.setLayoutParams(params);
            }

            this.revealPane.setTranslationX((float)(-current));
        }
    }

    /**
     * Does nothing until maxRevealWidth is positive and both panes exist.
     */
    public final void setOpen(boolean open, boolean animate) {
        if(this.maxRevealWidth > 0 && this.revealPane != null && this.contentPane != null) {
            this.open = open;
            int childCount = this.contentPane.getChildCount();

            // Only the first child holds the action buttons.
            if(childCount != 0) {
                ViewGroup group = (ViewGroup)this.contentPane.getChildAt(0);

                for(int index = 0; index < group.getChildCount(); ++index) {
                    View view = group.getChildAt(index);
                    // Buttons are enabled only while open, so a closed row's hidden actions take
                    // no clicks.
                    view.setEnabled(open);
                }
            }

            if(this.revealParent != null) {
                ConversationAdapter adapter = (ConversationAdapter)this.revealParent.target;
                if(open) {
                    // Opening closes the row previously recorded in the adapter and records this
                    // one. Closing clears the record only if it points to this row.
                    if(adapter.rowView != null && adapter.rowView != this) {
                        adapter.rowView.setOpen(false, true);
                    }

                    adapter.rowView = this;
                } else if(adapter.rowView == this) {
                    adapter.rowView = null;
                }
            }

            int targetWidth = open ? this.maxRevealWidth : 0;
            // Any running animation is cancelled so two animators never drive the width at once.
            if(this.widthAnimator != null) {
                this.widthAnimator.cancel();
            }

            // Without animation, or when already at the target, the width is set directly and a
            // fully closed pane is hidden (4 is View.INVISIBLE).
            if(animate && this.currentWidth != targetWidth) {
                ValueAnimator animator = ValueAnimator.ofInt(new int[]{this.currentWidth, targetWidth});
                this.widthAnimator = animator;
                animator.setDuration(180L);
                animator.addUpdateListener(new AnimatedValueListener(this, 0));
                animator.addListener(new AnimationEndListener(this, 2));
                animator.start();
            } else {
                this.widthAnimator = null;
                this.setRevealWidth(targetWidth);
                if(targetWidth == 0) {
                    this.contentPane.setVisibility(4);
                }
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case 0:
                // A down on the revealed actions of an open row is not intercepted, so the buttons
                // get the touch. x counts from the left, so that area is the rightmost
                // currentWidth pixels.
                if(this.open && this.currentWidth > 0 && ev.getX() >= (float)(this.getWidth() - this.currentWidth)) {
                    return false;
                } else {
                    this.downX = ev.getX();
                    this.downY = ev.getY();
                    // Records the gesture start and stops any width animation, so a drag begins
                    // from the current width.
                    this.startWidth = this.currentWidth;
                    this.dragging = false;
                    if(this.widthAnimator != null) {
                        this.widthAnimator.cancel();
                    }

                    if(this.revealParent != null) {
                        ConversationAdapter adapter = (ConversationAdapter)this.revealParent.target;
                        if(adapter.rowView != null && adapter.rowView != this) {
                            adapter.rowView.setOpen(false, true);
                        }
                    }

                    // An open row claims the gesture itself, so a tap elsewhere on it reaches
                    // onTouchEvent and settle closes the row.
                    return this.open;
                }
            case 1:
            case 3:
                this.dragging = false;
                return false;
            case 2:
                float offsetX = ev.getX() - this.downX;
                float offsetY = ev.getY() - this.downY;
                // A move becomes a drag once it passes the touch slop and is wider than it is
                // tall. From then on the parent may not intercept, and this view takes the events.
                if(Math.abs(offsetX) > (float)this.touchSlop && Math.abs(offsetX) > Math.abs(offsetY)) {
                    this.dragging = true;
                    ViewParent parent = this.getParent();
                    if(parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    return true;
                }
            // A move that is not yet a drag falls through to return false.
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()) {
            case 0:
                this.downX = event.getX();
                this.downY = event.getY();
                this.startWidth = this.currentWidth;
                return true;
            case 1:
                // A release without a drag counts as a click.
                if(!this.dragging) {
                    super.performClick();
                }

                this.settle(event.getX() - this.downX, false);
                return true;
            case 2:
                float offsetX = event.getX() - this.downX;
                float offsetY = event.getY() - this.downY;
                if(!this.dragging && Math.abs(offsetX) > (float)this.touchSlop && Math.abs(offsetX) > Math.abs(offsetY)) {
                    this.dragging = true;
                    ViewParent parent = this.getParent();
                    if(parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                if(this.dragging) {
                    // A move left (negative offset) widens the pane. For example, startWidth 40
                    // and offset -50 give 90, which setRevealWidth then clamps.
                    this.setRevealWidth(this.startWidth - Math.round(offsetX));
                }

                return true;
            case 3:
                // A cancel reverts toward the starting state instead of judging the offset.
                this.settle(event.getX() - this.downX, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
