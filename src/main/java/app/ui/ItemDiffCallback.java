/*
 * DiffUtil callback that compares an old and a new list of MemberKey items for a RecyclerView
 * update, using two string keys passed in along with the lists.
 */
package app.ui;

import app.chat2.MemberKey;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public final class ItemDiffCallback extends DiffUtil.Callback {
  public final List oldItems;
  public final List newItems;
  public final String oldKey;
  public final String newKey;

  public ItemDiffCallback(List oldItems, List newItems, String oldKey, String newKey) {
    this.oldItems = oldItems;
    this.newItems = newItems;
    this.oldKey = oldKey;
    this.newKey = newKey;
  }

  @Override
  public final int getOldListSize() { return oldItems.size(); }

  @Override
  public final int getNewListSize() { return newItems.size(); }

  @Override
  public final boolean areItemsTheSame(int oldPosition, int newPosition) {
    // Items match only when both keys are equal and the MemberKey entries are equal, so if the
    // keys differ no item matches and the whole list is treated as replaced.
    return oldKey.equals(newKey) && ((MemberKey) oldItems.get(oldPosition)).equals(newItems.get(newPosition));
  }

  @Override
  public final boolean areContentsTheSame(int oldPosition, int newPosition) {
    // Contents are compared by jid alone, so changes to other fields do not trigger a rebind.
    return ((MemberKey) oldItems.get(oldPosition)).jid.equals(((MemberKey) newItems.get(newPosition)).jid);
  }
}
