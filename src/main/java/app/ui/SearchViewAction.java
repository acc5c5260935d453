package app.ui;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

import java.util.ArrayList;

/**
 * Runs one of several chip-row actions on the search view, chosen by action.
 */
public final class SearchViewAction implements Runnable {
    public final DirectorySelectionSearchView view;
    public final int action;

    public SearchViewAction(DirectorySelectionSearchView view,
                            int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                view.cancelAnimation();
                // Jumps to the end without animation. Clamped at 0 when the chips are narrower
                // than the view, e.g. 300 px of chips in a 400 px view gives 0.
                view.scrollTo(Math.max(0, view.chipContainer.getWidth()
                        - view.getWidth()), 0);
                view.loadVisibleAvatars();
                break;
            case 1:
                // Loops over a copy, so changes to disabledIds during the loop do not disturb it.
                // Missing, unselected or removing chips are skipped.
                for (String value : new ArrayList<String>(view.disabledIds)) {
                    SelectableAvatarView avatar = (SelectableAvatarView) view.chipViews.get(value);
                    if (avatar == null || !view.selectedIds.contains(value) ||
                            view.removingIds.contains(value)) continue;
                    avatar.animate().cancel();
                    // The chip awaiting removal fades to 0.42 alpha, all others return to full.
                    avatar.animate().alpha(value.equals(view.pendingRemovalId) ? 0.42F : 1F)
                            .setDuration(160L).setInterpolator(
                                    new DecelerateInterpolator()).withEndAction(
                                            new RemovalEndAction(
                                                    view, value, avatar, 0)
                            ).start();
                }
                break;
            case 2:
                view.loadVisibleAvatars();
                break;
            default:
                int value = Math.max(0, view.chipContainer.getWidth()
                        - view.getWidth());
                view.cancelAnimation();
                // Already at the end: only avatars load. Otherwise it scrolls there over 220 ms.
                if (value == view.getScrollX()) {
                    view.loadVisibleAvatars();
                } else {
                    view.animator = ObjectAnimator.ofInt(
                            view, "scrollX",
                            view.getScrollX(), value);
                    view.animator.setDuration(220L);
                    view.animator.setInterpolator(
                            new DecelerateInterpolator());
                    view.animator.start();
                }
        }
    }
}
