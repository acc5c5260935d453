/*
 * Vertical, horizontally centred button made of a 64dp square icon over a text label, where the
 * whole view and the icon share one click listener. update switches the label, the accessibility
 * text and the icon colour between an active and an inactive state.
 */
package app.ui;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnobex.sdk.ui.PopoCallActivity;

public final class CallActionView extends LinearLayout {
   public final ImageView iconView;
   public final TextView labelView;
   public final CallOverlayView styler;

   public CallActionView(CallOverlayView styler, PopoCallActivity activity, OnClickListener listener) {
      super(activity);
      this.styler = styler;
      // Orientation 1 is LinearLayout.VERTICAL and gravity 1 is Gravity.CENTER_HORIZONTAL.
      this.setOrientation(1);
      this.setGravity(1);
      this.setClickable(true);
      this.setOnClickListener(listener);
      this.iconView = CallOverlayView.createIconButton(activity, styler.dp(18), listener);
      this.addView(this.iconView, new LayoutParams(styler.dp(64), styler.dp(64)));
      this.labelView = CallOverlayView.createTextView(activity, 12.0F, -1, Typeface.DEFAULT);
      // The label spans the full width (-1, MATCH_PARENT) with wrapped height (-2, WRAP_CONTENT),
      // 8dp below the icon.
      LayoutParams params = new LayoutParams(-1, -2);
      params.topMargin = styler.dp(8);
      this.addView(this.labelView, params);
   }

   public final void update(int activeColor, int inactiveColor, int iconRes, String activeLabel, String inactiveLabel, boolean active) {
      TextView label = this.labelView;
      CharSequence text;
      if (active) {
         text = activeLabel;
      } else {
         text = inactiveLabel;
      }

      label.setText(text);
      ImageView icon = this.iconView;
      // The description is read back from the label, so the icon is announced with exactly the
      // text just shown.
      text = this.labelView.getText();
      icon.setContentDescription(text);
      int color;
      if (active) {
         color = activeColor;
      } else {
         color = inactiveColor;
      }

      CallOverlayView.styleCircleIcon(icon, color, iconRes, -1);
   }
}
