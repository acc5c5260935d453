package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two row lists for adapters that keep their own list. Kind 0: chat rows (MessageItem),
 * compared by the rules of DiffCallback2 kind 0 (same view type and key; same shown content).
 * Other kinds: rows compared by equals, for items and contents alike.
 */
public final class DiffCallback extends DiffUtil.Callback {
    public static final DiffCallback2 messageRules = new DiffCallback2(0);
    public final List oldItems;
    public final List newItems;
    public final int kind;

    public DiffCallback(List oldItems, List newItems, int kind) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.kind = kind;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Object before = oldItems.get(oldPosition);
        Object after = newItems.get(newPosition);
        return kind == 0 ? messageRules.areItemsTheSame(before, after) : Objects.equals(before, after);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Object before = oldItems.get(oldPosition);
        Object after = newItems.get(newPosition);
        return kind == 0 ? messageRules.areContentsTheSame(before, after) : Objects.equals(before, after);
    }

    @Override
    public Object getChangePayload(int oldPosition, int newPosition) {
        return kind == 0
                ? messageRules.getChangePayload(oldItems.get(oldPosition), newItems.get(newPosition))
                : null;
    }
}
