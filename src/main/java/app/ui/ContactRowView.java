/*
 * Builds a vertical list row entirely in code. The top line holds a 42dp avatar and a single-line
 * name that takes the remaining width, and a smaller hint text sits below. Every size is given in
 * dp and converted with dpToPx, and avatar and nameView are exposed as fields so the caller can
 * fill them.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

import androidx.core.content.ContextCompat;

import com.melnobex.host.R;

public final class ContactRowView extends LinearLayout {
  public final AvatarView avatar;
  public final TextView nameView;

  public ContactRowView(Context context) {
    super(context, null);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_VERTICAL);
    // Padding is 12dp left, 10dp top, 14dp right and 9dp bottom.
    setPadding(dpToPx(12), dpToPx(10), dpToPx(14), dpToPx(9));
    setBackgroundResource(R.drawable.bg_popo_row_press);
    var row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    avatar = new AvatarView(context, null);
    row.addView(avatar, new LayoutParams(dpToPx(42), dpToPx(42)));
    nameView = new TextView(context);
    nameView.setSingleLine(true);
    nameView.setEllipsize(TextUtils.TruncateAt.END);
    nameView.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    // Zero width with weight 1 makes the name fill whatever the avatar leaves. Long names are cut
    // with an ellipsis at the end.
    var name = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    name.leftMargin = dpToPx(10);
    row.addView(nameView, name);
    addView(row, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    var hint = new TextView(context);
    hint.setText(R.string.msg_recomendContact);
    hint.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    var hintParams = new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hintParams.topMargin = dpToPx(8);
    addView(hint, hintParams);
  }

  public int dpToPx(int dp) {
    // Scales by the display density and rounds to whole pixels. For example, 42dp at density 2.75
    // is 115.5, which rounds to 116 px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }
}
