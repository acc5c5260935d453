package com.melnobex.host;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * One bottom tab of MainActivity: its container, icon and label. A tap on the container switches the
 * activity to this tab; {@link #setSelected} shows the tab as the current one or not.
 */
public final class MainTab implements View.OnClickListener {
    public final MainActivity activity;
    public final View container;
    public final ImageView icon;
    public final TextView label;
    public final int iconRes;
    public final int selectedIconRes;
    /**
     * The tab number MainActivity.selectTab takes: 0 conversations, 1 contacts, 2 profile.
     */
    public final int index;

    public MainTab(MainActivity activity, View container, View icon, View label, int iconRes, int selectedIconRes,
            int index) {
        this.activity = activity;
        this.container = container;
        this.icon = (ImageView) icon;
        this.label = (TextView) label;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.index = index;
        container.setOnClickListener(this);
    }

    /**
     * Selected: the filled icon and the accent colour on the label; otherwise the outline icon and
     * the secondary text colour. The container's selected state follows, for accessibility.
     */
    public void setSelected(boolean selected) {
        icon.setImageResource(selected ? selectedIconRes : iconRes);
        label.setTextColor(ContextCompat.getColor(activity, selected ? 2131099807 : 2131099818));
        container.setSelected(selected);
    }

    /**
     * Switches to this tab; when it is the profile tab and another one was shown, the profile is
     * reloaded from the server.
     */
    @Override
    public void onClick(View view) {
        activity.selectTab(index, false, true);
    }
}
