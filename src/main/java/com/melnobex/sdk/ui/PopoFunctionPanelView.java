/*
 * Builds a panel of function tiles as a vertical stack of horizontal rows. Each addFunctionItem
 * call creates an icon-and-label tile, attaches the given click listener and appends it to
 * currentRow. A new row is started whenever there is no row yet or the current one already holds
 * four tiles. Padding, background and dp sizes all come from dpToPx and colour resources.
 */
package com.melnobex.sdk.ui;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.MarkerInterface;

public final class PopoFunctionPanelView extends LinearLayout {
    public MarkerInterface actions;
    public boolean albumEnabled;
    public boolean cameraEnabled;
    public boolean fileEnabled;
    public boolean locationEnabled;
    public boolean voiceCallEnabled;
    public boolean videoCallEnabled;
    /**
     * The row that receives new tiles. It is null until the first addFunctionItem call.
     */
    public LinearLayout currentRow;

    public PopoFunctionPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        setPadding(dpToPx(12), dpToPx(22), dpToPx(12), dpToPx(12));
        setBackgroundColor(ContextCompat.getColor(context, R.color.popo_panel));
    }

    public final void addFunctionItem(int iconRes, int labelRes, View.OnClickListener listener) {
        Context context = getContext();
        // Items are laid out four per row.
        if (currentRow == null || currentRow.getChildCount() == 4) {
            currentRow = new LinearLayout(context);
            currentRow.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get the 20dp gap, so the first row sits directly under the
            // panel's top padding.
            if (getChildCount() > 0) {
                rowParams.topMargin = dpToPx(20);
            }
            addView(currentRow, rowParams);
        }

        LinearLayout item = new LinearLayout(context);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // The label text doubles as the tile's content description for accessibility services.
        item.setContentDescription(context.getString(labelRes));

        FrameLayout iconBox = new FrameLayout(context);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(ContextCompat.getColor(context, R.color.popo_button));
        iconBg.setCornerRadius(dpToPx(10));
        iconBox.setBackground(iconBg);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconBox.addView(icon, new FrameLayout.LayoutParams(
                dpToPx(24), dpToPx(24), Gravity.CENTER));
        // The 56dp rounded square holds the 24dp icon centred inside it.
        item.addView(iconBox, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)));

        TextView label = new TextView(context);
        label.setText(labelRes);
        label.setTextColor(ContextCompat.getColor(context, R.color.popo_text));
        label.setTextSize(13);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = dpToPx(8);
        item.addView(label, labelParams);
        item.setOnClickListener(listener);
        // Zero width with weight 1 splits the row among its tiles. With no weightSum set, a final
        // row of two tiles gives each of them half the width.
        currentRow.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Rounds to the nearest pixel. For example, 12dp at density 2.75 is 33px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setActions(MarkerInterface value) {
        actions = value;
    }
}
