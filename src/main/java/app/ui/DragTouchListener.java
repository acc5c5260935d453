/*
 * Touch handler shared by two views, with its behavior chosen by the type value: type 0 lets a
 * view inside the call activity be dragged, and any other type makes a delete key in the emoji
 * panel repeat while held. Gesture state is kept on the cast owner object, not on this listener,
 * so the owner must be the class that the type implies or the cast fails. Every event is consumed
 * by returning true, which keeps MOVE and UP events arriving after DOWN.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.chat.RefreshTask;
import com.melnobex.sdk.ui.PopoCallActivity;
import com.melnobex.sdk.ui.PopoEmojiPanelView;

public final class DragTouchListener implements View.OnTouchListener {
    public final KeyEvent.Callback item;
    public final int type;

    public DragTouchListener(KeyEvent.Callback item, int type) {
        this.type = type;
        this.item = item;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        KeyEvent.Callback item = this.item;
        RefreshTask repeater;
        switch (type) {
            case 0: {
                PopoCallActivity activity = (PopoCallActivity) item;
                int i = PopoCallActivity.NO_FLAGS;

                // Drags the view once movement passes the touch slop; otherwise it counts as a click.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    activity.lastTouchX = event.getRawX();
                    activity.lastTouchY = event.getRawY();
                    activity.dragStartX = view.getX();
                    activity.dragStartY = view.getY();
                    activity.pendingRefresh = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Deltas are measured from the DOWN point, not from the previous MOVE, and
                    // added to the start position, so the view follows the finger absolutely. With
                    // a slop of 8 px, a move of (3, 4) gives 5 and stays a tap, while (6, 8) gives
                    // 10 and starts the drag.
                    float deltaX = event.getRawX() - activity.lastTouchX;
                    float deltaY = event.getRawY() - activity.lastTouchY;
                    // Once set, the flag stays true until UP or CANCEL, so moving back inside the
                    // slop circle keeps dragging.
                    if (!activity.pendingRefresh && Math.hypot(deltaX, deltaY) > activity.touchSlop) {
                        activity.pendingRefresh = true;
                    }
                    if (activity.pendingRefresh) {
                        activity.clampSmallViewPosition(activity.dragStartX + deltaX, activity.dragStartY + deltaY);
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (!activity.pendingRefresh) {
                        view.performClick();
                    }
                    activity.pendingRefresh = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    activity.pendingRefresh = false;
                }
                return true;
            }
            default: {
                PopoEmojiPanelView system = (PopoEmojiPanelView) item;
                int i = PopoEmojiPanelView.DEFAULT_STATE;
                int action = event.getActionMasked();
                repeater = system.updateRunnable;
                // Holding the delete key keeps deleting after a short delay until release.
                if (action == MotionEvent.ACTION_DOWN) {
                    system.pendingUpdate = true;
                    system.attached = true;
                    view.setPressed(true);
                    system.deleteEmoji();
                    // One deletion happens at once on DOWN; the repeater only fires if it is still
                    // posted after 350 ms.
                    system.postDelayed(repeater, 350);
                } else if (action == MotionEvent.ACTION_UP) {
                    system.attached = false;
                    // UP and CANCEL both remove the pending repeater so deletion stops on release;
                    // only UP counts as a click.
                    system.removeCallbacks(repeater);
                    view.setPressed(false);
                    view.performClick();
                    system.pendingUpdate = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    system.attached = false;
                    system.removeCallbacks(repeater);
                    view.setPressed(false);
                    system.pendingUpdate = false;
                }
                return true;
            }
        }
    }

}
