/*
 * Holds the avatar, title, subtitle and check box of one contact row as final references, each set
 * once through the constructor and never reassigned afterwards.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

public final class ContactViews {

    public final AvatarView avatar;

    public final TextView title;

    public final TextView subtitle;

    public final CheckBox checkBox;

    public ContactViews(
        final AvatarView avatar,
        final TextView   title,
        final TextView   subtitle,
        final CheckBox   checkBox
    ) {
        this.avatar   = avatar;
        this.title    = title;
        this.subtitle = subtitle;
        this.checkBox = checkBox;
    }

}
