/*
 * Builds a page header entirely in code. It has a centred full-width title, a back chevron or a
 * text link at the start, and an end row holding a secondary icon, a primary icon and a text
 * action, with a one-pixel divider along the bottom. The constructor creates every child, then
 * reads the styled attributes and applies them through the same public setters callers use later.
 * Showing navigation text hides the back button and the other way round; showing action text hides
 * the action icon and the other way round. actionStyle, actionBackgroundTint and actionTextColor
 * together decide how the text action is drawn.
 */
package com.melnobex.sdk.ui;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnobex.sdk.uikit.R;

public final class PageHeaderView extends FrameLayout {

  /**
   * Padding in dp shared by the icon buttons and the text links.
   */
  private static final int UI_BUTTON_PADDING_DP = 12;
  private static final int UI_CORNER_RADIUS_DP = 6;
  private static final int UI_ACTION_MIN_WIDTH_DP = 64;
  private static final int UI_ACTION_BUTTON_HEIGHT_DP = 36;
  private static final int UI_ACTION_BUTTON_MIN_WIDTH_DP = 56;
  private static final float UI_NAVIGATION_TEXT_SIZE_SP = 16f;
  private static final float UI_ACTION_TEXT_SIZE_SP = 15f;

  public final TextView titleView;
  public final ImageButton backButton;
  public final TextView navigationTextView;
  public final ImageButton actionButton;
  public final TextView actionTextView;
  public final ImageButton secondaryActionButton;
  public final View bottomDivider;
  @Nullable public ColorStateList actionBackgroundTint;
  @Nullable public ColorStateList actionTextColor;
  /**
   * The value 1 selects the filled look from applyActionStyle; any other value uses the plain text
   * look.
   */
  public int actionStyle = 0;

  public PageHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs, 0);
    setBackgroundColor(ContextCompat.getColor(context, R.color.colorSurface));
    setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.header_height));

    titleView = new TextView(context);
    titleView.setId(R.id.headerTitleText);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setGravity(Gravity.CENTER);
    titleView.setMaxLines(1);
    titleView.setTextColor(ContextCompat.getColor(context, R.color.headerBlue));
    titleView.setTextSize(
        TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.header_title_size));
    titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    LayoutParams titleParams =
        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);
    // Equal start and end margins keep the title centred on the whole header rather than on the
    // space left beside the controls.
    titleParams.setMarginStart(dpToPx(context, 72));
    titleParams.setMarginEnd(dpToPx(context, 72));
    // The title is added first, so controls added after it draw above it where they overlap.
    addView(titleView, titleParams);

    backButton = createIconButton(context, R.id.headerBackButton);
    backButton.setImageResource(R.drawable.ic_chevron_back);
    backButton.setContentDescription(context.getString(R.string.nav_back));
    addView(backButton, new LayoutParams(dpToPx(context, 48),
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

    navigationTextView = new TextView(context);
    navigationTextView.setId(R.id.headerNavigationText);
    navigationTextView.setBackground(null);
    navigationTextView.setFocusable(true);
    navigationTextView.setGravity(Gravity.CENTER);
    navigationTextView.setMinWidth(dpToPx(context, UI_ACTION_MIN_WIDTH_DP));
    navigationTextView.setPadding(dpToPx(context, UI_BUTTON_PADDING_DP), 0,
        dpToPx(context, UI_BUTTON_PADDING_DP), 0);
    navigationTextView.setTextColor(ContextCompat.getColor(context, R.color.headerBlue));
    navigationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UI_NAVIGATION_TEXT_SIZE_SP);
    // Stays hidden until setNavigationText receives non-empty text.
    navigationTextView.setVisibility(View.GONE);
    addView(navigationTextView,
        new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

    // End-side row holding, in order, the secondary icon, the primary icon and the text action.
    LinearLayout actionsLayout = new LinearLayout(context);
    actionsLayout.setGravity(Gravity.CENTER_VERTICAL);
    actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
    addView(actionsLayout,
        new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

    secondaryActionButton = createIconButton(context, R.id.headerSecondaryActionButton);
    actionsLayout.addView(secondaryActionButton, new LinearLayout.LayoutParams(
        dpToPx(context, 48),
        ViewGroup.LayoutParams.MATCH_PARENT));

    actionButton = createIconButton(context, R.id.headerActionButton);
    actionsLayout.addView(actionButton, new LinearLayout.LayoutParams(
        dpToPx(context, 48),
        ViewGroup.LayoutParams.MATCH_PARENT));

    actionTextView = new TextView(context);
    actionTextView.setId(R.id.headerActionText);
    actionTextView.setBackground(null);
    actionTextView.setFocusable(true);
    actionTextView.setGravity(Gravity.CENTER);
    actionTextView.setMinWidth(dpToPx(context, UI_ACTION_BUTTON_MIN_WIDTH_DP));
    actionTextView.setPadding(dpToPx(context, UI_BUTTON_PADDING_DP), 0,
        dpToPx(context, UI_BUTTON_PADDING_DP), 0);
    actionTextView.setTextColor(ContextCompat.getColor(context, 2131099791));
    actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UI_ACTION_TEXT_SIZE_SP);
    actionTextView.setVisibility(View.GONE);
    actionsLayout.addView(actionTextView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Added last so it draws over every other child; its height is one raw pixel, not dp.
    bottomDivider = new View(context);
    bottomDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
    addView(bottomDivider,
        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));

    // Attributes are read by index; the array is recycled in finally even if a setter throws.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageHeaderView, 0, 0);
    try {
      setTitle(typedArray.getText(10));
      // The back visibility is set before the navigation text, so non-empty navigation text wins
      // and hides the back button.
      setShowBackButton(typedArray.getBoolean(9, true));
      setNavigationText(typedArray.getText(4));
      setActionText(typedArray.getText(3));

      // For style 1 this already applied the look with the colours held at that time; colours read
      // afterward need another applyActionStyle call.
      setActionStyle(typedArray.getInt(2, 0));

      ColorStateList bt = typedArray.getColorStateList(5);
      ColorStateList tc = typedArray.getColorStateList(6);
      // Colours are stored only if at least one is given, and applied at once only for style 1;
      // for other styles they take effect when setActionStyle(1) is called later.
      if (bt != null || tc != null) {
        this.actionBackgroundTint = bt;
        this.actionTextColor = tc;
        if (this.actionStyle == 1) {
          applyActionStyle();
        }
      }
      // The icon is applied after the action text, so when both attributes are given the icon wins
      // and the text action is hidden.
      setActionIcon(typedArray.getResourceId(1, 0));
      // The description is set only when the attribute exists; otherwise the button keeps none.
      if (typedArray.hasValue(0)) {
        actionButton.setContentDescription(typedArray.getText(0));
      }
      setSecondaryActionIcon(typedArray.getResourceId(8, 0));
      if (typedArray.hasValue(7)) {
        secondaryActionButton.setContentDescription(typedArray.getText(7));
      }
    } finally {
      typedArray.recycle();
    }
  }

  /**
   * Icon buttons start GONE with no background and 12 dp padding on every side; in the 48 dp width
   * the callers give, this leaves 24 dp for the icon, and CENTER_INSIDE scales it down only if it
   * is larger.
   */
  public static ImageButton createIconButton(Context context, int id) {
    ImageButton button = new ImageButton(context);
    button.setId(id);
    button.setBackground(null);
    button.setFocusable(true);
    int padding = dpToPx(context, UI_BUTTON_PADDING_DP);
    button.setPadding(padding, padding, padding, padding);
    button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    button.setVisibility(View.GONE);
    return button;
  }

  public static int dpToPx(Context context, int dp) {
    // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5 px, which rounds to 32.
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  public ImageButton getActionButton() {
    return actionButton;
  }

  public TextView getActionTextView() {
    return actionTextView;
  }

  public ImageButton getBackButton() {
    return backButton;
  }

  public TextView getNavigationTextView() {
    return navigationTextView;
  }

  public ImageButton getSecondaryActionButton() {
    return secondaryActionButton;
  }

  public TextView getTitleView() {
    return titleView;
  }

  /**
   * Resource 0 hides the icon; a real icon shows it and hides the text action, but clearing the
   * icon does not bring the text back.
   */
  public void setActionIcon(int iconRes) {
    actionButton.setImageResource(iconRes);
    actionButton.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
    if (iconRes != 0) {
      actionTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Style 1 gives the text action the filled look, a fixed 36 dp height and a 12 dp end margin.
   * Any other value restores the plain colour and the full-height wrap-content layout; the stored
   * tints stay in their fields but are no longer shown.
   */
  public void setActionStyle(int style) {
    this.actionStyle = style;
    if (style == 1) {
      applyActionStyle();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.height = dpToPx(getContext(), UI_ACTION_BUTTON_HEIGHT_DP);
      params.setMarginEnd(dpToPx(getContext(), 12));
      actionTextView.setLayoutParams(params);
    } else {
      actionTextView.setBackground(null);
      actionTextView.setTextColor(ContextCompat.getColor(getContext(), 2131099791));
      actionTextView.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * Without a background tint it uses the stock drawable. With one it builds a 6 dp rounded
   * rectangle filled from the state list, so pressed and disabled colours follow the view state.
   * The text colour falls back to the headerActionText list when none was given.
   */
  public final void applyActionStyle() {
    if (actionBackgroundTint == null) {
      actionTextView.setBackgroundResource(R.drawable.header_bg_action_button);
    } else {
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.RECTANGLE);
      bg.setCornerRadius(dpToPx(getContext(), UI_CORNER_RADIUS_DP));
      bg.setColor(actionBackgroundTint);
      actionTextView.setBackground(bg);
    }
    actionTextView.setTextColor(
        actionTextColor != null
            ? actionTextColor
            : ContextCompat.getColorStateList(getContext(), R.color.headerActionText));
  }

  public void setActionText(@Nullable CharSequence text) {
    // Null and empty both count as no text, which clears and hides the view; hiding it does not
    // show the action icon again.
    boolean hasText = !TextUtils.isEmpty(text);
    actionTextView.setText(hasText ? text : "");
    actionTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
    if (hasText) {
      actionButton.setVisibility(View.GONE);
    }
  }

  public void setActionText(int textRes) {
    setActionText(getResources().getText(textRes));
  }

  public void setBottomDividerVisible(boolean visible) {
    bottomDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setNavigationText(@Nullable CharSequence text) {
    // Null and empty clear and hide the link but do not bring the back button back.
    boolean hasText = !TextUtils.isEmpty(text);
    navigationTextView.setText(hasText ? text : "");
    navigationTextView.setVisibility(hasText ? View.VISIBLE : View.GONE);
    if (hasText) {
      backButton.setVisibility(View.GONE);
    }
  }

  public void setSecondaryActionIcon(int iconRes) {
    secondaryActionButton.setImageResource(iconRes);
    // The secondary icon has no partner, so it is shown or hidden only by its own resource value.
    secondaryActionButton.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
  }

  public void setShowBackButton(boolean visible) {
    backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    // Hiding the back button does not show the navigation text again.
    if (visible) {
      navigationTextView.setVisibility(View.GONE);
    }
  }

  public void setTitle(@Nullable CharSequence title) {
    // Unlike the other text setters, an empty title leaves the title view visible.
    titleView.setText(title == null ? "" : title);
  }

  public void setTitle(int titleRes) {
    titleView.setText(titleRes);
  }
}
