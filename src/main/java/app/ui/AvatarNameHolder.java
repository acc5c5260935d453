/*
 * Groups an avatar view, a name text and a subtitle text as final fields that are set once through
 * the constructor.
 */
package app.ui;

import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

public final class AvatarNameHolder {

  public final AvatarView avatar;

  public final TextView nameText;

  public final TextView subtitleText;

  public AvatarNameHolder(
      AvatarView avatar, TextView nameText, TextView subtitleText) {
    this.avatar = avatar;
    this.nameText = nameText;
    this.subtitleText = subtitleText;
  }
}
