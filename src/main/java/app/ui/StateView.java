package app.ui;

import android.view.View;

import app.chat2.MainThreadTask;

/**
 * Drives the visibility of a screen's state panel (the loading / error / empty block that stands in
 * for the content). A loading panel appears only after a short delay, so a load that finishes quickly
 * never flashes it; errors and empty states show at once; showing the content hides the panel.
 */
public final class StateView {
    /** How long a loading panel waits before it appears, in ms. */
    public static final long SHOW_DELAY_MS = 500L;

    /** The panel; null once the screen's views are gone (release()). */
    public View view;
    /** A delayed show is posted and not yet run; clearing it cancels that show (MainThreadTask 2). */
    public boolean showPending;
    /** The panel is shown. */
    public boolean visible;
    /** Runs the delayed show (MainThreadTask 2 on this). */
    public final MainThreadTask showTask = new MainThreadTask(2, this);

    public StateView(View view) {
        this.view = view;
        this.visible = view.getVisibility() == View.VISIBLE;
    }

    /** Shows the panel after SHOW_DELAY_MS, unless it is shown already or hidden before then. */
    public final void showLoading() {
        if (view == null || visible || showPending) {
            return;
        }
        showPending = true;
        view.postDelayed(showTask, SHOW_DELAY_MS);
    }

    /** Shows the panel at once, dropping any delayed show. */
    public final void show() {
        if (view == null) {
            return;
        }
        cancelPending();
        visible = true;
        view.setVisibility(View.VISIBLE);
    }

    /** The panel shows an error: at once. */
    public final void showError() {
        show();
    }

    /** The panel shows the empty state: at once. */
    public final void showEmpty() {
        show();
    }

    /** Hides the panel at once, dropping any delayed show. */
    public final void hide() {
        if (view == null) {
            return;
        }
        cancelPending();
        visible = false;
        view.setVisibility(View.GONE);
    }

    /** The content is shown in place of the panel. */
    public final void showContent() {
        hide();
    }

    /** Drops the delayed show and the panel, when the screen's views are destroyed. */
    public final void release() {
        if (view != null) {
            cancelPending();
            view = null;
        }
    }

    private void cancelPending() {
        if (showPending) {
            showPending = false;
            view.removeCallbacks(showTask);
        }
    }
}
