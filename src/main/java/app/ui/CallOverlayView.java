/*
 * Builds the full-screen call overlay entirely in code. A title sits at the top, and an avatar
 * block with name and subtitle sits below it. The bottom holds a 64 dp strip with a hang-up
 * button, a switch-camera button to its right and a cancel label. Above that strip is a row of
 * three action views, and a row with decline and accept takes the strip's band. The overlay and
 * every button get a CallButtonListener bound to the controller, each with its own kind from 0 to
 * 7. setControlsVisible shows or hides the content layer, either at once or with a fade.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PopoCallActivity;

import app.media.codec.CallbackAdapter;
import androidx.core.view.ViewCompat;

public final class CallOverlayView extends FrameLayout {

    /**
     * Solid red, solid green and translucent dark grey (alpha 158 of 255) for call styling.
     */
    public static final int COLOR_RED = Color.rgb(250, 81, 81);
    public static final int COLOR_GREEN = Color.rgb(7, 193, 96);
    public static final int COLOR_OVERLAY = Color.argb(158, 41, 41, 41);
    /** Background of a switched-on toggle (microphone, speaker, camera): translucent white. */
    public static final int TOGGLE_COLOR = Color.argb(89, 255, 255, 255);

    public final FrameLayout contentLayout;
    public final TextView titleView;
    public final LinearLayout infoLayout;
    public final AvatarView avatarView;
    public final TextView nameView;
    public final TextView subtitleView;
    public final FrameLayout controlsLayout;
    public final LinearLayout secondaryRow;
    public final CallActionView declineButton;
    public final CallActionView acceptButton;
    public final ImageView hangupButton;
    public final ImageView switchCameraButton;
    public final TextView cancelLabel;
    public final LinearLayout primaryRow;
    public final CallActionView muteButton;
    public final CallActionView speakerButton;
    public final CallActionView cameraButton;
    /**
     * The fade started by setControlsVisible, or null; it is kept so that the next call can cancel
     * it before starting another.
     */
    public ObjectAnimator animator;
    /**
     * Holds the last visibility passed to setControlsVisible; it starts as true.
     */
    public boolean enabled;

    /**
     * activity is the context for every child view, while controller receives all click events.
     */
    public CallOverlayView(PopoCallActivity activity, PopoCallActivity controller) {
        super(activity);
        this.enabled = true;
        this.setClickable(true);
        this.setClipChildren(false);
        // Kind 0 is bound to the overlay itself, so a tap that no clickable child consumes reaches
        // the controller.
        this.setOnClickListener(new CallButtonListener(controller, 0));
        this.contentLayout = new FrameLayout(activity);
        // The content layer is not clickable, so taps on empty parts of it fall through to the
        // overlay's own listener.
        this.contentLayout.setClickable(false);
        this.contentLayout.setClipChildren(false);
        this.addView(this.contentLayout, new FrameLayout.LayoutParams(-1, -1));
        this.titleView = createTextView(activity, 17.0F, -1, Typeface.DEFAULT);
        this.titleView.setTypeface(Typeface.create(Typeface.MONOSPACE, 0));
        // Gravity 49 is TOP | CENTER_HORIZONTAL, which centres the title along the top edge.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, -2, 49);
        titleParams.topMargin = this.dp(6);
        this.contentLayout.addView(this.titleView, titleParams);
        this.infoLayout = new LinearLayout(activity);
        // Orientation 1 is vertical and gravity 1 centres the avatar, name and subtitle
        // horizontally.
        this.infoLayout.setOrientation(1);
        this.infoLayout.setGravity(1);
        this.avatarView = new AvatarView(activity, null);
        this.avatarView.setClipToOutline(true);
        // With clipToOutline on, the avatar is drawn only inside the outline that
        // CircleOutlineProvider supplies.
        this.avatarView.setOutlineProvider(new CircleOutlineProvider());
        this.infoLayout.addView(this.avatarView, new LinearLayout.LayoutParams(this.dp(96), this.dp(96)));
        this.nameView = createTextView(activity, 26.0F, -1, Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = this.dp(12);
        this.infoLayout.addView(this.nameView, nameParams);
        this.subtitleView = createTextView(activity, 15.0F, Color.rgb(208, 211, 216), Typeface.DEFAULT);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = this.dp(8);
        this.infoLayout.addView(this.subtitleView, subtitleParams);
        // Gravity 48 anchors the info block to the top, 72 dp down, with 32 dp kept clear on each
        // side.
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(-1, -2, 48);
        infoParams.topMargin = this.dp(72);
        infoParams.leftMargin = this.dp(32);
        infoParams.rightMargin = this.dp(32);
        this.contentLayout.addView(this.infoLayout, infoParams);
        this.controlsLayout = new FrameLayout(activity);
        this.controlsLayout.setClipChildren(false);
        // An 18 dp padding inside the 64 dp button leaves a 64 − 2 × 18 = 28 dp area for the icon.
        this.hangupButton = createIconButton(activity, this.dp(18), new CallButtonListener(controller, 1));
        this.hangupButton.setId(com.melnobex.host.R.id.call_hangup); // named for the start driver and tests
        this.controlsLayout.addView(this.hangupButton, new FrameLayout.LayoutParams(this.dp(64), this.dp(64), 17));
        // A 12 dp padding inside the 48 dp button leaves a 24 dp icon area.
        this.switchCameraButton = createIconButton(activity, this.dp(12), new CallButtonListener(controller, 2));
        this.switchCameraButton.setId(com.melnobex.host.R.id.call_switch_camera); // named for the start driver and tests
        FrameLayout.LayoutParams hangupParams = new FrameLayout.LayoutParams(this.dp(48), this.dp(48), 17);
        // FrameLayout adds leftMargin to the centred position, so the switch-camera button's centre
        // sits 32 + 36 + 24 = 92 dp right of the hang-up button's centre. That leaves a 36 dp gap
        // between their edges.
        hangupParams.leftMargin = this.dp(64) / 2 + this.dp(36) + this.dp(48) / 2;
        this.controlsLayout.addView(this.switchCameraButton, hangupParams);
        this.cancelLabel = createTextView(activity, 12.0F, -1, Typeface.DEFAULT);
        this.cancelLabel.setText("取消");
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(-2, -2, 81);
        // The negative margin of 12 + 8 = 20 dp pushes the label below the 64 dp strip. This
        // layout, the content layer and the overlay all turn clipChildren off, so the label still
        // draws.
        cancelParams.bottomMargin = -this.dp(12) - this.dp(8);
        this.controlsLayout.addView(this.cancelLabel, cancelParams);
        // The controls strip fills the width, is 64 dp tall, and sits 42 dp above the bottom edge.
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(-1, this.dp(64), 80);
        controlsParams.bottomMargin = this.dp(42);
        this.contentLayout.addView(this.controlsLayout, controlsParams);
        this.primaryRow = new LinearLayout(activity);
        // Orientation 0 lays out horizontally, and gravity 17 centres the children.
        this.primaryRow.setOrientation(0);
        this.primaryRow.setGravity(17);
        this.muteButton = new CallActionView(this, activity, new CallButtonListener(controller, 3));
        this.speakerButton = new CallActionView(this, activity, new CallButtonListener(controller, 4));
        this.cameraButton = new CallActionView(this, activity, new CallButtonListener(controller, 5));
        this.primaryRow.addView(this.muteButton, weightParams());
        this.primaryRow.addView(this.speakerButton, weightParams());
        this.primaryRow.addView(this.cameraButton, weightParams());
        FrameLayout.LayoutParams primaryParams = new FrameLayout.LayoutParams(-1, -2, 80);
        // 42 + 64 + 28 = 134 dp from the bottom, which puts this row 28 dp above the top of the
        // controls strip.
        primaryParams.bottomMargin = this.dp(42) + this.dp(64) + this.dp(28);
        primaryParams.leftMargin = this.dp(12);
        primaryParams.rightMargin = this.dp(12);
        this.contentLayout.addView(this.primaryRow, primaryParams);
        this.secondaryRow = new LinearLayout(activity);
        this.secondaryRow.setOrientation(0);
        this.declineButton = new CallActionView(this, activity, new CallButtonListener(controller, 6));
        this.acceptButton = new CallActionView(this, activity, new CallButtonListener(controller, 7));
        this.secondaryRow.addView(this.declineButton, weightParams());
        this.secondaryRow.addView(this.acceptButton, weightParams());
        FrameLayout.LayoutParams secondaryParams = new FrameLayout.LayoutParams(-1, -2, 80);
        // The same 42 dp bottom margin as the controls strip, so this row occupies that strip's
        // bottom band.
        secondaryParams.bottomMargin = this.dp(42);
        secondaryParams.leftMargin = this.dp(12);
        secondaryParams.rightMargin = this.dp(12);
        this.contentLayout.addView(this.secondaryRow, secondaryParams);
        CallbackAdapter adapter = new CallbackAdapter(20, this);
        // Window insets go to a CallbackAdapter built with this view. requestApplyInsets asks for
        // a dispatch at once instead of waiting for the next inset change.
        ViewCompat.setOnApplyWindowInsetsListener(this, adapter);
        ViewCompat.requestApplyInsets(this);
    }

    /**
     * Makes a clickable, focusable ImageView with equal padding on every side and no elevation. No
     * background or image is set here; styleCircleIcon is the helper that sets them.
     */
    public static ImageView createIconButton(PopoCallActivity activity, int padding, View.OnClickListener listener) {
        ImageView button = new ImageView(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        button.setClickable(true);
        button.setFocusable(true);
        button.setElevation(0.0F);
        return button;
    }

    /**
     * Text size unit 2 is scaled pixels (sp), so the text follows the user's font scale. Gravity
     * 17 centres the text, and a soft black shadow with alpha 115 keeps it readable over video.
     * The view is not clickable, so taps pass to its parent.
     */
    public static TextView createTextView(PopoCallActivity activity, float textSize, int color, Typeface typeface) {
        TextView view = new TextView(activity);
        view.setTextSize(2, textSize);
        view.setTextColor(color);
        view.setTypeface(typeface);
        view.setGravity(17);
        view.setShadowLayer(2.0F, 0.0F, 1.0F, Color.argb(115, 0, 0, 0));
        view.setClickable(false);
        return view;
    }

    /**
     * Fills an oval GradientDrawable with backgroundColor. SRC_IN tints only the icon's opaque
     * pixels, so the icon's shape keeps its transparency.
     */
    public static void styleCircleIcon(ImageView view, int backgroundColor, int iconResource, int iconTint) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(backgroundColor);
        view.setBackground(background);
        view.setImageResource(iconResource);
        view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    public static LinearLayout.LayoutParams weightParams() {
        // Width 0 with weight 1 gives each child an equal share of the row: a third each in the
        // three-button row, and half each in the two-button row.
        return new LinearLayout.LayoutParams(0, -2, 1.0F);
    }

    public final int dp(int value) {
        // Math.round rounds half up: with density 2.75, dp(6) = round(16.5) = 17 px and dp(64) =
        // 176 px.
        return Math.round((float) value * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Setting VISIBLE before any fade-in lets the fade be seen. Hiding without animation sets
     * alpha to 0 and then INVISIBLE, which keeps the layout space. When hiding with animation,
     * this method leaves visibility unchanged and attaches an AnimationEndListener built with this
     * view.
     */
    public final void setControlsVisible(boolean visible, boolean animate) {
        this.enabled = visible;
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }

        float targetAlpha = visible ? 1.0F : 0.0F;
        final View contentView = this.contentLayout;
        contentView.setEnabled(visible);
        if (visible) {
            contentView.setVisibility(View.VISIBLE);
        }

        if (!animate) {
            // This stops any ViewPropertyAnimator on the content, which is separate from the
            // ObjectAnimator cancelled above.
            contentView.animate().cancel();
            contentView.setAlpha(targetAlpha);
            if (!visible) {
                contentView.setVisibility(View.INVISIBLE);
            }

        } else {
            // The fade starts from the current alpha, so a fade reversed halfway continues from
            // where it stopped rather than jumping.
            this.animator = ObjectAnimator.ofFloat(contentView, View.ALPHA, new float[]{contentView.getAlpha(), targetAlpha});
            this.animator.setDuration(250L);
            this.animator.addListener(new AnimationEndListener(this, 1));
            this.animator.start();
        }
    }

}
