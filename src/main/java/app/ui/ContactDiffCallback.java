/*
 * Lets DiffUtil compare two lists of forward targets in a selectable contact list. Rows match by
 * conversation id. A matched row counts as unchanged only when the target is equal, the list-wide
 * enabled flag did not change, and the row's selected state is the same in both id sets. Toggling
 * enabled therefore marks every row as changed.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import app.chat2.ForwardTarget;

import java.util.List;
import java.util.Set;

public final class ContactDiffCallback extends DiffUtil.Callback {
	public final List oldItems;
	public final List newItems;
	public final boolean oldEnabled;
	public final boolean newEnabled;
	public final Set oldSelectedIds;
	public final Set newSelectedIds;

	public ContactDiffCallback(List oldItems, List newItems, boolean oldEnabled, boolean newEnabled, Set oldSelectedIds, Set newSelectedIds) {
		this.oldItems = oldItems;
		this.newItems = newItems;
		this.oldEnabled = oldEnabled;
		this.newEnabled = newEnabled;
		this.oldSelectedIds = oldSelectedIds;
		this.newSelectedIds = newSelectedIds;
	}

	// Old list size.
	@Override
	public final int getOldListSize() {
		return oldItems.size();
	}

	// New list size.
	@Override
	public final int getNewListSize() {
		return newItems.size();
	}

	// Same item: same conversation id.
	@Override
	public final boolean areItemsTheSame(int oldPos, int newPos) {
		return ((ForwardTarget) oldItems.get(oldPos)).conversationId.equals(((ForwardTarget) newItems.get(newPos)).conversationId);
	}

	// Same contents: equal item, same enabled state and same selection state.
	@Override
	public final boolean areContentsTheSame(int oldPos, int newPos) {
		ForwardTarget oldItem = (ForwardTarget) oldItems.get(oldPos);
		ForwardTarget newItem = (ForwardTarget) newItems.get(newPos);
		// For example, an equal item whose conversation id is in newSelectedIds but not in
		// oldSelectedIds still reports changed contents.
		if (oldItem.equals(newItem) && oldEnabled == newEnabled) {
			boolean oldSelected = oldSelectedIds.contains(oldItem.conversationId);
			String remark = newItem.conversationId;
			boolean newSelected = newSelectedIds.contains(remark);
			return oldSelected == newSelected;
		}
		return false;
	}
}
