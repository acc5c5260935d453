/*
 * Shows an avatar as an image over a text placeholder holding the first character of the name.
 * setAvatar ignores calls whose name and trimmed URL match the last ones and updates the initial.
 * For a new URL it hides the old image and requests the bitmap from the shared ImageLoader cache
 * or executor, tagged with the current updateToken. onSizeChanged keeps both backgrounds and any
 * rounded bitmap on one corner radius.
 */
package com.melnobex.host;

import app.dispatch.TaskDispatcher;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.BitmapDeliveryRunnable;
import app.auth.BitmapTarget;
import app.auth.ImageLoader;

public final class HostAvatarView extends FrameLayout {
    public final ImageView imageView;
    public final TextView initialView;
    public final GradientDrawable imageBackground;
    public final GradientDrawable placeholderBackground;
    public String avatarUrl;
    public String displayName;
    public long updateToken;
    public float cornerRadius;

    public HostAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(true);

        initialView = new TextView(context);
        initialView.setGravity(Gravity.CENTER);
        initialView.setTextColor(ContextCompat.getColor(context, 2131099807));
        initialView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        initialView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        placeholderBackground = new GradientDrawable();
        placeholderBackground.setColor(ContextCompat.getColor(context, 2131099711));
        placeholderBackground.setCornerRadius(dpToPx(4));
        initialView.setBackground(placeholderBackground);
        // Both children fill the frame; the image view is added last, so it draws over the
        // placeholder once shown.
        addView(initialView, new LayoutParams(-1, -1));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageBackground = new GradientDrawable();
        imageBackground.setColor(ContextCompat.getColor(context, 2131099711));
        imageBackground.setCornerRadius(dpToPx(4));
        imageView.setBackground(imageBackground);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(-1, -1));
        cornerRadius = dpToPx(4);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The radius is 10% of the shorter side, clamped to between 4 and 8 dp. At density 2, a 60
        // px view gives 6, raised to the 8 px floor; a 200 px view gives 20, capped at 16.
        float radius = Math.max(dpToPx(4), Math.min(dpToPx(8), Math.min(w, h) * 0.1f));
        cornerRadius = radius;
        placeholderBackground.setCornerRadius(radius);
        imageBackground.setCornerRadius(radius);
        Drawable imageDrawable = imageView.getDrawable();
        if (imageDrawable instanceof RoundedBitmapDrawable) {
            ((RoundedBitmapDrawable) imageDrawable).setCornerRadius(radius);
        }
    }

    public final void setAvatar(String name, String url) {
        String safeName = name == null ? "" : name;
        // Null inputs become empty and the URL is trimmed, so " a.png " and "a.png" count as the
        // same URL.
        String safeUrl = url == null ? "" : url.trim();
        boolean sameUrl = safeUrl.equals(avatarUrl);
        if (safeName.equals(displayName) && sameUrl) {
            return;
        }
        displayName = safeName;
        avatarUrl = safeUrl;
        // offsetByCodePoints keeps a surrogate pair whole, so a name starting with an emoji shows
        // the full character; an empty name shows "?".
        initialView.setText(safeName.isEmpty()
                ? "?"
                : safeName.substring(0, safeName.offsetByCodePoints(0, 1)));
        // A name-only change keeps the current image and any pending request.
        if (sameUrl) {
            return;
        }

        // The token lets late results for an older URL be ignored.
        long token = ++updateToken;
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        setContentDescription(getContext().getString(2131820578));
        // An empty URL leaves only the placeholder visible.
        if (!safeUrl.isEmpty()) {
            BitmapTarget callback = new BitmapTarget(this, token, 0);
            Bitmap cached = (Bitmap) ImageLoader.cache.get(safeUrl);
            if (cached != null && !cached.isRecycled()) {
                // A cached bitmap is still posted to the main handler, so it reaches the callback
                // by the same asynchronous path as a loaded one. A recycled bitmap is fetched
                // again.
                ImageLoader.mainHandler.post(new BitmapDeliveryRunnable(callback, cached, 0));
            } else {
                ImageLoader.executor.execute(new TaskDispatcher(safeUrl, 12, callback));
            }
        }
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
