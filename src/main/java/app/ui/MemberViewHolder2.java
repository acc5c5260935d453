/*
 * Member row holder that keeps the avatar, title, subtitle and badge views for SearchResultAdapter
 * to fill.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.sdk.ui.AvatarView;

import app.chat2.GroupMember;

public final class MemberViewHolder2 extends RecyclerView.ViewHolder {
    /**
     * Reassigned on every bind, since recycled rows show different members.
     */
    public GroupMember boundItem;
    public final AvatarView avatar;
    public final TextView badge;
    public final TextView subtitle;
    public final TextView title;

    public MemberViewHolder2(LinearLayout linearLayout, AvatarView avatarView, TextView titleView, TextView subtitleView, TextView badgeView, GroupChatFragment groupChatFragment) {
        super(linearLayout);
        this.avatar = avatarView;
        this.title = titleView;
        this.subtitle = subtitleView;
        this.badge = badgeView;
        // Registered once per holder, with action code 10 and the holder itself, rather than on
        // each bind.
        linearLayout.setOnClickListener(new ActionClickListener(this, 10, groupChatFragment));
    }
}
