/*
 * Adds an elastic pull to the first RecyclerView found inside this refresh layout. While a
 * vertical drag goes past the list's end, the list itself is translated, with more resistance the
 * further it has moved. On release, an overshoot animation brings it back to zero. Touches are
 * read in dispatchTouchEvent before the superclass gets them, and ensureViews finds the list on
 * inflate, on attach and on every ACTION_DOWN. The fields downX, downY, lastY and dragDirection
 * carry state from one event to the next within a gesture.
 */
package com.melnobex.sdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 下拉刷新时列表有轻微弹性拉拔 + 松手 overshoot 回弹。
 */
public final class ElasticRefreshLayout extends PopoRevealRefreshLayout {

    /**
     * Share of each finger step applied to the translation, before the slowdown that grows with
     * distance.
     */
    private static final float RESISTANCE = 0.38f;
    /**
     * Largest translation in dp in either direction; the constructor converts it to pixels once.
     */
    private static final float MAX_OVERSCROLL_DP = 96f;
    /**
     * Cap on the slowdown ratio, so each step always keeps at least 0.28 of the resisted movement.
     */
    private static final float RESISTANCE_GROWTH = 0.72f;
    /**
     * A release rebound runs this long, and OVERSHOOT_TENSION keeps its swing past zero small.
     */
    private static final long REBOUND_DURATION_MS = 260L;
    private static final float OVERSHOOT_TENSION = 0.55f;

    public final int touchSlop;
    public final float maxOverscroll;

    /**
     * Y of the previous event, so each move applies only the step since then, not the total since
     * down.
     */
    public float lastY;
    /**
     * Gesture start point; it is used only to decide the drag direction once movement exceeds
     * touchSlop.
     */
    public float downX;
    public float downY;
    /* 0=未判定, 1=垂直, 2=水平 */
    public int dragDirection = 0;

    /**
     * Cached list that receives the translation; ensureViews replaces it when the hierarchy
     * changes.
     */
    public RecyclerView recyclerView;
    /**
     * Running rebound, kept so a new touch or a detach can cancel it before it writes another
     * translation.
     */
    public ValueAnimator reboundAnimator;

    public ElasticRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setProgressBackgroundColorSchemeResource(2131099764);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // For example, at density 2.75 the 96 dp becomes 264 px.
        maxOverscroll = Math.round(MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
    }

    @Nullable
    public static RecyclerView findRecyclerView(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                RecyclerView rv = findRecyclerView(vg.getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Finds the list again at every gesture start and stops any rebound, so the finger
                // takes over from the current translation instead of competing with the animator.
                ensureViews();
                cancelReboundAnimator();
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragDirection = 0;
                break;

            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                float y = ev.getY();
                float dx = x - downX;
                float dy = y - downY;

                // The direction is decided once per gesture, when movement on either axis first
                // passes touchSlop; equal dx and dy counts as horizontal, which the elastic code
                // then ignores.
                if (dragDirection == 0 && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                    dragDirection = Math.abs(dy) > Math.abs(dx) ? 1 : 2;
                }

                if (dragDirection == 1) {
                    float moveY = y - lastY;
                    RecyclerView rv = recyclerView;
                    if (rv != null && rv.getVisibility() == VISIBLE && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 && moveY != 0f) {
                        float currentOffset = rv.getTranslationY();
                        // Moving back toward zero from an existing offset is allowed whatever the
                        // list's scroll position.
                        boolean isRebounding = currentOffset != 0f && Math.signum(moveY) != Math.signum(currentOffset);
                        // Downward stretch happens only while the layout is disabled and the list
                        // is at its top; otherwise a pull at the top is left to the superclass.
                        boolean canElasticPullDown = moveY > 0f && !isEnabled() && !rv.canScrollVertically(-1);
                        boolean canElasticPullUp = moveY < 0f && !rv.canScrollVertically(1);
                        if (isRebounding || canElasticPullDown || canElasticPullUp) {
                            // Example with maxOverscroll 264 px: at offset 132 the ratio is 0.5,
                            // so a 10 px step moves the list 0.5*0.38*10 = 1.9 px; past about 190
                            // px the ratio stays at 0.72 and the step is about 1.06 px.
                            float progressRatio = Math.min(RESISTANCE_GROWTH, Math.abs(currentOffset) / maxOverscroll);
                            float accelerationFactor = 1f - progressRatio;
                            float delta = accelerationFactor * RESISTANCE * moveY;
                            
                            float nextOffset = currentOffset + delta;
                            // A step back that would cross zero stops at zero, so one move cannot
                            // flip the list to the other side.
                            if (isRebounding && Math.signum(nextOffset) != Math.signum(currentOffset)) {
                                nextOffset = 0f;
                            }
                            float clamped = Math.max(-maxOverscroll, Math.min(maxOverscroll, nextOffset));
                            rv.setTranslationY(clamped);
                        }
                    }
                }

                // Updated on every move, including horizontal and undecided ones, so a later
                // vertical step measures only new movement.
                lastY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the first pointer lifts, the next one becomes index 0, so the reference
                // points move to it and the following step is measured from its position.
                if (ev.getActionIndex() == 0 && ev.getPointerCount() > 1) {
                    float newX = ev.getX(1);
                    float newY = ev.getY(1);
                    // Shifting by the gap between the two pointers, rather than resetting, leaves
                    // the accumulated dx and dy unchanged across the handoff.
                    downX += newX - ev.getX(0);
                    downY += newY - ev.getY(0);
                    lastY = newY;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RecyclerView cancelRv = recyclerView;
                // Release and cancel both start a rebound, but only when the list is actually
                // displaced.
                if (cancelRv != null && cancelRv.getTranslationY() != 0f) {
                    animateRebound(cancelRv);
                }
                dragDirection = 0;
                break;
        }

        // Every event still reaches the superclass, so the elastic effect never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean canChildScrollUp() {
        RecyclerView rv = recyclerView;
        if (rv == null) {
            ensureViews();
            rv = recyclerView;
        }
        return rv != null ? rv.canScrollVertically(-1) : super.canChildScrollUp();
    }

    /**
     * Animates from the current translation to zero with overshoot; any earlier rebound is
     * cancelled first so two animators never write the same property.
     */
    private void animateRebound(RecyclerView rv) {
        cancelReboundAnimator();
        ValueAnimator animator = ValueAnimator.ofFloat(rv.getTranslationY(), 0f);
        reboundAnimator = animator;
        animator.setDuration(REBOUND_DURATION_MS);
        animator.setInterpolator(new OvershootInterpolator(OVERSHOOT_TENSION));
        animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull android.animation.ValueAnimator animation) {
                rv.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull android.animation.Animator animation) {
                // Clears the field when the rebound ends, so a later cancel has nothing left to
                // stop.
                cancelReboundAnimator();
            }
        });
        animator.start();
    }

    private void cancelReboundAnimator() {
        if (reboundAnimator != null) {
            reboundAnimator.cancel();
            reboundAnimator = null;
        }
    }

    /**
     * Switches lists only when the found one differs from the cached one: the old list is reset to
     * zero so it is not left shifted, and the new one gets OVER_SCROLL_NEVER so the platform edge
     * effect does not run together with the stretch.
     */
    public final void ensureViews() {
        RecyclerView foundRv = findRecyclerView(this);
        if (recyclerView == foundRv) {
            return;
        }

        if (recyclerView != null) {
            recyclerView.setTranslationY(0f);
        }
        recyclerView = foundRv;

        if (recyclerView != null) {
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensureViews();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the animator and resets the list before detaching, so the list is not left
        // displaced.
        cancelReboundAnimator();
        if (recyclerView != null) {
            recyclerView.setTranslationY(0f);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        ensureViews();
    }
}
