package app.ui;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

/**
 * End action of a chip animation in the selection row. Kind 0: a new chip has faded in, so it
 * stops being disabled and takes taps. Kind 1: an unselected chip has faded out, so its view and
 * key leave the row.
 */
public final class RemovalEndAction implements Runnable {
    public final DirectorySelectionSearchView view;
    public final String key;
    public final SelectableAvatarView chip;
    public final int kind;

    public RemovalEndAction(DirectorySelectionSearchView view, String key, SelectableAvatarView chip, int kind) {
        this.view = view;
        this.key = key;
        this.chip = chip;
        this.kind = kind;
    }

    @Override
    public void run() {
        DirectorySelectionSearchView view = this.view;
        switch (kind) {
            case 0:
                view.disabledIds.remove(key);
                chip.setEnabled(view.interactionEnabled && view.selectedIds.contains(key)
                        && !view.removingIds.contains(key));
                return;
            default:
                // A chip selected again while it faded out was taken back by updateItems and
                // stays.
                if (!view.removingIds.remove(key) || view.chipViews.get(key) != chip) {
                    return;
                }
                view.chipViews.remove(key);
                view.chipContainer.removeView(chip);
                view.updateSearchHint();
                view.loadVisibleAvatars();
                return;
        }
    }
}
