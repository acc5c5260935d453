package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.AvatarView;

import java.util.List;

import app.chat2.ForwardTarget;

/**
 * The strip of recent send targets above the forward and share lists: one cell (avatar over name)
 * per target in `container`, with `panel` hidden while there are none. A tap hands the target to
 * `listener.onItemClicked`, a long press to `listener.onItemLongClicked` (which forgets it).
 */
public final class RecentTargetsBar {
    public final Context context;
    public final View panel;
    public final LinearLayout container;
    public final ActionCallback listener;

    public RecentTargetsBar(Context context, View panel, LinearLayout container, ActionCallback listener) {
        this.context = context;
        this.panel = panel;
        this.container = container;
        this.listener = listener;
    }

    /** Rebuilds the cells for `items`, in order; cells are tagged with their MemberViewHolder3. */
    public final void setItems(List<ForwardTarget> items) {
        container.removeAllViews();
        panel.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        for (ForwardTarget target : items) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(6), dp(4), dp(6), dp(4));
            AvatarView avatar = new AvatarView(context, null);
            avatar.setAvatar(target.name, target.avatar);
            cell.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView name = new TextView(context);
            name.setText(target.name);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setTextSize(2, 12.0f);
            name.setTextColor(ContextCompat.getColor(context, R.color.chat_text_secondary));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(dp(56), -2);
            nameParams.topMargin = dp(4);
            cell.addView(name, nameParams);
            cell.setTag(new MemberViewHolder3(target, avatar, name));
            cell.setContentDescription(target.name);
            cell.setOnClickListener(new ActionClickListener(this, 6, cell));
            cell.setOnLongClickListener(new LongClickAction(this, 2, cell));
            container.addView(cell, new LinearLayout.LayoutParams(-2, -2));
        }
    }

    public final int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
