/*
 * Plain image button used by PopoTextEditPage to clear its input: no background or padding,
 * centred icon with its tint removed, and a content description for accessibility.
 */
package com.melnobex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public final class TextInputClearButton extends AppCompatImageView {

    public TextInputClearButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setBackground(null);
        setContentDescription(context.getString(2131821251));
        setImageResource(2131231027);
        setImageTintList(null);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER);
        // Starts hidden; PopoTextEditPage.updateState shows it only while the input has text.
        setVisibility(View.GONE);
    }

}
