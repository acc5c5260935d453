/*
 * Shows a TextView for three seconds, then hides it. A weak map holds at most one pending hide per
 * view, so each new call restarts the timer.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.chat2.MainThreadTask;

import java.util.WeakHashMap;

/**
 * 短暂显示一个视图后自动隐藏。
 */
public abstract class ViewFlasher {

    /** view → 等待中可取消隐藏 Runnable，使重复状态更新重置单一自动隐藏而非累积。 */
    public static final WeakHashMap<View, Runnable> pendingHides = new WeakHashMap<>();

    /**
     * 显示 {@code view}，3 秒后再隐藏；可被重新触发。
     */
    public static void showBriefly(TextView view) {
        hide(view);  /* 取消先前待处理隐藏，下方重新显示 */
        view.setVisibility(View.VISIBLE);
        MainThreadTask hide = new MainThreadTask(21, view);
        // The weak key lets a discarded view leave the map without an explicit hide call.
        pendingHides.put(view, hide);
        view.postDelayed(hide, 3000L);
    }

    /** 立即隐藏 {@code view} 并取消任何待处理自动隐藏。 */
    public static void hide(View view) {
        // The map entry is removed before the callback is cancelled, so a later showBriefly starts
        // with no stale hide pending.
        Runnable pending = pendingHides.remove(view);
        if (pending != null) view.removeCallbacks(pending);
        view.setVisibility(View.GONE);
    }


}
