/*
 * Builds a page header entirely in code: a centred one-line title, a back button at the start, an
 * end slot holding either an icon button or a text action, and a 1 px divider along the bottom.
 * The constructor reads its XML attributes by index and routes them through the public setters, so
 * attribute values and later calls follow the same rules. The icon and text actions exclude each
 * other: the setter that shows one hides the other. actionStyle 1 turns the text action into a
 * tinted, rounded button, and the dark flag recolours the bar.
 */
package com.melnobex.host;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class HostPageHeaderView extends FrameLayout {
    public final ImageButton backButton;
    public final ImageButton actionButton;
    public final TextView actionTextView;
    public final TextView titleView;
    public final View dividerView;
    public ColorStateList actionBackgroundTint;
    public ColorStateList actionTextTint;
    /**
     * 0 keeps the text action plain; 1 gives it a background and tinted text.
     */
    public int actionStyle = 0;

    public HostPageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setBackgroundColor(ContextCompat.getColor(context, 2131099721));
        setMinimumHeight(getResources().getDimensionPixelSize(2131165319));

        titleView = new TextView(context);
        titleView.setId(2131361974);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(1);
        titleView.setTextColor(ContextCompat.getColor(context, 2131099725));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165320));
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The 72 dp side margins keep the title clear of the 48 dp buttons on both edges.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        titleParams.setMarginStart(dpToPx(context, 72));
        titleParams.setMarginEnd(dpToPx(context, 72));
        addView(titleView, titleParams);

        backButton = new ImageButton(context);
        backButton.setId(2131361973);
        backButton.setBackground(null);
        backButton.setContentDescription(context.getString(2131820580));
        backButton.setFocusable(true);
        backButton.setImageResource(2131230892);
        backButton.setPadding(dpToPx(context, 12), dpToPx(context, 12),
                dpToPx(context, 12), dpToPx(context, 12));
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams backParams =
                new FrameLayout.LayoutParams(dpToPx(context, 48), -1, Gravity.START);
        addView(backButton, backParams);

        actionButton = new ImageButton(context);
        actionButton.setId(2131361972);
        actionButton.setBackground(null);
        actionButton.setFocusable(true);
        actionButton.setPadding(dpToPx(context, 12), dpToPx(context, 12),
                dpToPx(context, 12), dpToPx(context, 12));
        actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Hidden until setActionIcon receives a non-zero resource.
        actionButton.setVisibility(GONE);
        FrameLayout.LayoutParams actionParams =
                new FrameLayout.LayoutParams(dpToPx(context, 48), -1, Gravity.END);
        addView(actionButton, actionParams);

        actionTextView = new TextView(context);
        actionTextView.setId(2131361971);
        actionTextView.setBackground(null);
        actionTextView.setFocusable(true);
        actionTextView.setGravity(Gravity.CENTER);
        actionTextView.setMinWidth(dpToPx(context, 56));
        actionTextView.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
        actionTextView.setTextColor(ContextCompat.getColor(context, 2131099718));
        actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        actionTextView.setVisibility(GONE);
        FrameLayout.LayoutParams actionTextParams =
                new FrameLayout.LayoutParams(-2, -1, Gravity.END | Gravity.CENTER_VERTICAL);
        addView(actionTextView, actionTextParams);

        dividerView = new View(context);
        dividerView.setBackgroundColor(ContextCompat.getColor(context, 2131099722));
        FrameLayout.LayoutParams dividerParams =
                new FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM);
        addView(dividerView, dividerParams);

        // Attributes are read by position in the styleable array, so these indices must follow its
        // order.
        int[] styleableSet = R.styleable.HostPageHeaderView;
        TypedArray a =
                context.obtainStyledAttributes(attrs, styleableSet, 0, 0);
        try {
            setTitle(a.getText(7));
            // Order matters: if both action text and an icon are set, setActionIcon runs second
            // and hides the text, so the icon wins. With icon 0, the text keeps its visibility.
            setActionText(a.getText(3));
            setActionIcon(a.getResourceId(1, 0));
            if (a.hasValue(0)) {
                actionButton.setContentDescription(a.getText(0));
            }
            // setActionStyle runs before the tints are stored, so with style 1 the text style is
            // first applied with defaults, then applied again below with the given tints.
            setActionStyle(a.getInt(2, 0));
            ColorStateList bg = a.getColorStateList(5);
            ColorStateList text = a.getColorStateList(6);
            if (bg != null || text != null) {
                actionBackgroundTint = bg;
                actionTextTint = text;
                if (actionStyle == 1) {
                    applyActionTextStyle();
                }
            }
            // Applied last, so its colours replace the background and title colours set above;
            // passing false leaves the light colours in place.
            setDarkAppearance(a.getBoolean(4, false));
        } finally {
            a.recycle();
        }
    }

    private void setDarkAppearance(boolean dark) {
        if (!dark) {
            return;
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), 2131099712));
        dividerView.setVisibility(GONE);
        titleView.setTextColor(ContextCompat.getColor(getContext(), 2131099714));
        ColorStateList tint = ColorStateList.valueOf(ContextCompat.getColor(getContext(), 2131099713));
        backButton.setImageTintList(tint);
        actionButton.setImageTintList(tint);
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text == null ? "" : text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public ImageButton getActionButton() {
        return actionButton;
    }

    public TextView getActionTextView() {
        return actionTextView;
    }

    /**
     * A null background tint uses a drawable resource; otherwise the background is a 6 dp rounded
     * rectangle filled with the tint list. The text falls back to a colour state list when no text
     * tint is set.
     */
    public final void applyActionTextStyle() {
        if (actionBackgroundTint == null) {
            actionTextView.setBackgroundResource(2131230894);
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(dpToPx(getContext(), 6));
            background.setColor(actionBackgroundTint);
            actionTextView.setBackground(background);
        }
        actionTextView.setTextColor(actionTextTint == null
                ? ContextCompat.getColorStateList(getContext(), 2131099724)
                : actionTextTint);
    }

    /**
     * Style 1 also replaces the text view's layout with an end-aligned slot 36 dp high and a 12 dp
     * end margin. Other values drop the background and restore the plain colour, but keep any
     * layout set earlier.
     */
    public void setActionStyle(int value) {
        actionStyle = value;
        boolean textAction = value == 1;
        if (textAction) {
            applyActionTextStyle();
            LayoutParams params = new LayoutParams(
                    -2, -1, Gravity.CENTER_VERTICAL | Gravity.END);
            params.height = dpToPx(getContext(), 36);
            params.setMarginEnd(dpToPx(getContext(), 12));
            actionTextView.setLayoutParams(params);
        } else {
            actionTextView.setBackground(null);
            actionTextView.setTextColor(ContextCompat.getColor(getContext(), 2131099718));
        }
    }

    public void setActionText(CharSequence text) {
        // Null or empty text hides the text action. Non-empty text hides the icon button, but
        // empty text does not bring it back.
        boolean empty = TextUtils.isEmpty(text);
        actionTextView.setText(empty ? "" : text);
        actionTextView.setVisibility(empty ? GONE : VISIBLE);
        if (!empty) {
            actionButton.setVisibility(GONE);
        }
    }

    public void setActionIcon(int resId) {
        actionButton.setImageResource(resId);
        // Resource 0 clears and hides the icon; any other value shows it and hides the text
        // action.
        actionButton.setVisibility(resId == 0 ? GONE : VISIBLE);
        if (resId != 0) {
            actionTextView.setVisibility(GONE);
        }
    }

    public void setDividerVisible(boolean visible) {
        dividerView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Rounds to the nearest pixel, so 4 dp at density 2.625 gives 10.5, which rounds to 11.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp
                * context.getResources().getDisplayMetrics().density);
    }
}
