/*
 * Shows a rounded avatar: the first character of a name on a coloured tile, with an image layer
 * drawn on top. setAvatar updates the initials and content description and starts a new ImageCache
 * load only when the trimmed URL has changed. Each load is tagged with loadToken, and the previous
 * request is cancelled first. setPlaceholder switches to a fixed drawable with proportional
 * padding, and the next setAvatar call leaves that mode again. A load is cancelled on detach and
 * restarted on attach when a URL remains but no image is shown. The corner radius follows the view
 * size unless cornerRadiusOverride is set.
 */
package com.melnobex.sdk.ui;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.Locale;

import app.ui.BitmapTarget;
import app.ui.ImageCache;

public final class AvatarView extends FrameLayout {
    public final TextView initialsView;
    public final ImageView imageView;
    /**
     * The tile and the image layer each have their own background, so onSizeChanged sets the
     * radius on both.
     */
    public final GradientDrawable textBackground;
    public final GradientDrawable imageBackground;
    /**
     * Handle of the load in progress; it is null when nothing is loading and is cancelled before
     * any new load and on detach.
     */
    public BitmapTarget imageRequest;
    /**
     * -1 means no override; any value of 0 or more replaces the computed radius on the next size
     * change.
     */
    public float cornerRadiusOverride;
    public float cornerRadius;
    public String displayName;
    // Incremented on every new load so that callbacks of earlier loads can be ignored.
    public long loadToken;
    /**
     * True while the fixed placeholder drawable is shown.
     */
    public boolean placeholder;
    /**
     * The trimmed URL of the current avatar: "" when there is none or in placeholder mode, and
     * null before the first setAvatar call.
     */
    public String imageUrl;

    @SuppressWarnings("this-escape")
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cornerRadiusOverride = -1.0F;
        this.setClipChildren(true);
        this.initialsView = new TextView(context);
        this.initialsView.setGravity(Gravity.CENTER);
        this.initialsView.setTextColor(ContextCompat.getColor(context, 2131099755));
        this.initialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        this.initialsView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        GradientDrawable textBackground = new GradientDrawable();
        textBackground.setColor(ContextCompat.getColor(context, 2131099754));
        textBackground.setCornerRadius(dpToPx(context, 4));
        this.textBackground = textBackground;
        this.initialsView.setBackground(textBackground);
        // The initials are added first and the image second, so a visible image covers them.
        this.addView(this.initialsView, new LayoutParams(-1, -1));

        this.imageView = new ImageView(context);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        GradientDrawable imageBackground = new GradientDrawable();
        imageBackground.setColor(ContextCompat.getColor(context, 2131099754));
        imageBackground.setCornerRadius(dpToPx(context, 4));
        this.imageBackground = imageBackground;
        this.imageView.setBackground(imageBackground);
        // Hidden at first, so the initials tile is what shows.
        this.imageView.setVisibility(View.GONE);
        this.addView(this.imageView, new LayoutParams(-1, -1));
        this.cornerRadius = dpToPx(context, 4);
    }

    public final void setAvatar(String displayName, String imageUrl) {
        // Leaving placeholder mode restores the image styling and clears the stored name and URL,
        // so the checks below always see a change.
        if (this.placeholder) {
            this.placeholder = false;
            this.textBackground.setColor(ContextCompat.getColor(this.getContext(), 2131099754));
            this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.imageView.setPadding(0, 0, 0, 0);
            this.imageView.setBackground(this.imageBackground);
            this.imageView.setImageDrawable(null);
            this.imageView.setVisibility(View.GONE);
            this.displayName = null;
            this.imageUrl = null;
        }
        String normalizedUrl = imageUrl == null ? "" : imageUrl.trim();
        // displayName must not be null, because its methods are called directly here and below.
        boolean sameName = displayName.equals(this.displayName);
        boolean sameUrl = normalizedUrl.equals(this.imageUrl);
        if (sameName && sameUrl) {
            return;
        }
        this.displayName = displayName;
        this.imageUrl = normalizedUrl;
        // Takes a whole code point, so a character made of a surrogate pair is not split; an empty
        // name shows a middle dot.
        this.initialsView.setText(displayName.isEmpty()
                ? "·"
                : displayName.substring(0, displayName.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault()));
        this.setContentDescription(this.getContext().getString(
                2131820719, displayName.isEmpty() ? this.getContext().getString(2131820727) : displayName));
        // When only the name changed, the current image and any load in progress are kept.
        if (sameUrl) {
            return;
        }
        // The incremented token is handed to the new target, so this load can be told apart from
        // earlier ones.
        final long token = ++this.loadToken;
        if (this.imageRequest != null) {
            this.imageRequest.cancel();
        }
        this.imageRequest = null;
        this.imageView.setImageDrawable(null);
        this.imageView.setVisibility(View.GONE);
        if (normalizedUrl.isEmpty()) {
            return;
        }
        this.imageRequest = ImageCache.loadImage(this.getContext(), normalizedUrl,
                512, 5242880, new app.auth.BitmapTarget(this, token, 2));
    }

    public final void setPlaceholder(int backgroundColor, String contentDescription) {
        // Incrementing the token means a target from an earlier load no longer matches the current
        // value.
        ++this.loadToken;
        if (this.imageRequest != null) {
            this.imageRequest.cancel();
        }

        this.imageRequest = null;
        this.placeholder = true;
        // The description is kept as displayName and the URL as "", both of which setAvatar clears
        // when leaving placeholder mode.
        this.displayName = contentDescription;
        this.imageUrl = "";
        this.initialsView.setText("");
        this.textBackground.setColor(backgroundColor);
        this.imageView.setImageResource(2131231008);
        this.imageView.setBackground(null);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setVisibility(View.VISIBLE);
        if (this.placeholder) {
            // The padding is 21% of the shorter side, for example round(48 × 0.21) = 10 px. Before
            // layout the size is 0, so the padding is 0 until onSizeChanged sets it again.
            int padding = Math.round(Math.min(this.getWidth(), this.getHeight()) * 0.21F);
            this.imageView.setPadding(padding, padding, padding, padding);
        }

        this.setContentDescription(this.getContext().getString(
                2131820719, contentDescription.isEmpty()
                        ? this.getContext().getString(2131820727)
                        : contentDescription));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This is where a load cancelled on detach resumes: a URL is still stored, but there is no
        // request and no drawable.
        if (!this.placeholder && this.imageRequest == null && this.imageView.getDrawable() == null
                && this.imageUrl != null && !this.imageUrl.isEmpty()) {
            final long token = ++this.loadToken;
            this.imageRequest = ImageCache.loadImage(this.getContext(), this.imageUrl,
                    512, 5242880, new app.auth.BitmapTarget(this, token, 2));
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        if (this.imageRequest != null) {
            this.imageRequest.cancel();
        }
        // Cleared so that onAttachedToWindow sees no request and can start a new load.
        this.imageRequest = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.cornerRadius = this.cornerRadiusOverride >= 0F
                ? this.cornerRadiusOverride
                : computeCornerRadius(this.getContext(), w, h);

        this.textBackground.setCornerRadius(this.cornerRadius);
        this.imageBackground.setCornerRadius(this.cornerRadius);
        Drawable drawable = this.imageView.getDrawable();
        // A loaded rounded bitmap gets the new radius too, so it keeps the same corners as the
        // backgrounds.
        if (drawable instanceof RoundedBitmapDrawable) {
            ((RoundedBitmapDrawable) drawable).setCornerRadius(this.cornerRadius);
        }
        if (this.placeholder) {
            int padding = Math.round(Math.min(this.getWidth(), this.getHeight()) * 0.21F);
            this.imageView.setPadding(padding, padding, padding, padding);
        }
    }

    public static float computeCornerRadius(Context context, int width, int height) {
        float min = Math.min(width, height);
        // Ten percent of the shorter side, held between 4 dp and 8 dp. At density 2 this gives 8
        // px for a 60 px side, 12 px for 120 and 16 px for 200.
        return Math.max(dpToPx(context, 4), Math.min(dpToPx(context, 8), min * 0.1F));
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest whole pixel, for example 4 dp at density 2.625 gives round(10.5) =
        // 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
