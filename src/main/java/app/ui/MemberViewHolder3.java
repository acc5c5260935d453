/*
 * Holds one row's ForwardTarget with its avatar and name views; the target field is not final, so
 * it can be replaced while the views stay fixed.
 */
package app.ui;

import android.widget.TextView;

import app.chat2.ForwardTarget;
import com.melnobex.sdk.ui.AvatarView;

public final class MemberViewHolder3 {
    public ForwardTarget member;
    public final AvatarView avatarView;
    public final TextView nameView;

    public MemberViewHolder3(ForwardTarget forwardTarget, AvatarView avatarView, TextView textView) {
        this.member = forwardTarget;
        this.avatarView = avatarView;
        this.nameView = textView;
    }
}
