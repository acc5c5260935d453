/*
 * Holds the avatar, icon and label views of one list row and makes a tap anywhere on the row
 * report to the group-info fragment through an action listener built with this holder and code 9.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

public final class ContactViewHolder2 extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
  public static final int DEFAULT_TYPE = 0;
  public ActionKey item;
  public final AvatarView avatar;
  public final ImageView icon;
  public final TextView label;

  public ContactViewHolder2(
      LinearLayout row,
      AvatarView avatar,
      ImageView icon,
      TextView label,
      GroupInfoFragment fragment) {
    super(row);
    this.avatar = avatar;
    this.icon = icon;
    this.label = label;
    row.setOnClickListener(new ActionClickListener(this, 9, fragment));
  }
}
