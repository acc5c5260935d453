/*
 * Builds a horizontal list row in code: an optional check box, an avatar, and a vertical column
 * with a single-line title above a single-line subtitle. The mode passed at construction is final
 * and sets the layout. Mode 2 shows a 40dp-wide check box and adds a left margin to the avatar.
 * Any other mode gives the check box zero width and hides it. The avatar and text views are public
 * fields for callers to fill.
 */
package app.ui;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnobex.sdk.ui.AvatarView;

public final class ContactItemView extends LinearLayout {
    public final AvatarView avatarView;
    public final CheckBox checkBox;
    public String label = "";
    public final int mode;
    public boolean selected;
    public final TextView subtitleView;
    public String title;
    public final TextView titleView;
    public String detail;

    public ContactItemView(Context context, int mode) {
        super(context);
        this.mode = mode;

        setOrientation(HORIZONTAL);
        setGravity(16);

        // Converts 16dp to pixels by scaling with screen density and rounding, so at density 2.0
        // the right padding is 32px.
        int dp16 = Math.round(16.0f * getResources().getDisplayMetrics().density);
        setPadding(getResources().getDimensionPixelSize(2131165374), 0, dp16, 0);

        ViewUtils.setRippleBackground(this, false);

        checkBox = new CheckBox(context);
        // Made non-clickable so touches are handled by the row rather than toggling the box on
        // their own.
        checkBox.setClickable(false);
        checkBox.setGravity(17);
        checkBox.setButtonDrawable(2131230987);
        checkBox.setMinWidth(0);
        checkBox.setMinimumWidth(0);
        checkBox.setPadding(0, 0, 0, 0);
        checkBox.setVisibility(mode == 2 ? VISIBLE : GONE);

        // Outside mode 2 the check box also gets zero width, on top of being hidden, so it takes
        // no horizontal space.
        int width1;
        if (mode == 2) {
            width1 = Math.round(40.0f * getResources().getDisplayMetrics().density);
        } else {
            width1 = 0;
        }
        int height1 = Math.round(48.0f * getResources().getDisplayMetrics().density);
        addView(checkBox, new LayoutParams(width1, height1));

        int avatarSize = getResources().getDimensionPixelSize(2131165373);
        avatarView = new AvatarView(context, null);
        LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize);
        if (mode == 2) {
            avatarParams.leftMargin = getResources().getDimensionPixelSize(2131165375);
        }
        addView(avatarView, avatarParams);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(VERTICAL);
        textContainer.setGravity(16);
        // Zero width with weight 1 makes the text column take whatever width the check box and
        // avatar leave in the row.
        LayoutParams containerParams = new LayoutParams(0, -1, 1.0f);
        containerParams.leftMargin = getResources().getDimensionPixelSize(2131165378);
        addView(textContainer, containerParams);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextColor(ContextCompat.getColor(context, 2131099767));
        titleView.setTextSize(0, getResources().getDimension(2131165379));
        textContainer.addView(titleView, new LayoutParams(-1, -2));

        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setTextColor(ContextCompat.getColor(context, 2131099768));
        subtitleView.setTextSize(12.0f);
        textContainer.addView(subtitleView, new LayoutParams(-1, -2));
    }
}
