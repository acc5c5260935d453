/*
 * Receives a loaded bitmap and applies it to one of three views chosen by kind: a host avatar, the
 * avatar editor, or an SDK avatar view. Each branch compares requestId with the view's current
 * token, so only the latest request can change the view. The avatar branches draw the bitmap as an
 * anti-aliased rounded drawable, and the editor branch shows the image or an error view.
 */
package app.auth;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.melnobex.host.HostAvatarView;
import com.melnobex.sdk.ui.AvatarView;

import app.ui.AvatarEditorActivity;
import app.ui.BitmapCallback;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public final class BitmapTarget implements BitmapCallback {
    public final int kind;
    public final Object target;
    /**
     * Token captured when the load started. A result is applied only if this still equals the
     * view's current token, so a late result from an older request is dropped.
     */
    public final long requestId;

    public BitmapTarget(Object target, long requestId, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
    }

    /**
     * Implementation of {@link ImageCallback#onBitmap}.
     */
    @Override
    public void onBitmap(Bitmap bitmap) {
        switch (kind) {
            case 0:
                {
                    HostAvatarView avatar = (HostAvatarView) target;
                    // A null or recycled bitmap leaves the avatar unchanged.
                    if (requestId == avatar.updateToken && bitmap != null && !bitmap.isRecycled()) {
                        ImageView imageView = avatar.imageView;
                        Resources resources = avatar.getResources();
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        // Anti-aliasing smooths the rounded edges, and invalidateSelf redraws the
                        // drawable with the changed paint.
                        drawable.getPaint().setAntiAlias(true);
                        drawable.invalidateSelf();
                        drawable.setCornerRadius(avatar.cornerRadius);
                        imageView.setImageDrawable(drawable);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            case 1:
                {
                    AvatarEditorActivity editor = (AvatarEditorActivity) target;
                    if (requestId == editor.loadGeneration) {
                        // The progress bar is hidden for any current result. A null or recycled
                        // bitmap shows the error view and sets its content description instead of
                        // showing the image.
                        editor.progressBar.setVisibility(View.GONE);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            editor.avatarView.setImageBitmap(bitmap);
                            editor.avatarView.setVisibility(View.VISIBLE);
                            editor.errorView.setVisibility(View.GONE);
                        } else {
                            editor.errorView.setVisibility(View.VISIBLE);
                            editor.errorView.setContentDescription(editor.getString(2131820702));
                        }
                    }
                    return;
                }
            default:
                {
                    AvatarView avatar = (AvatarView) target;
                    // imageRequest is cleared before the token check, so a stale result clears it
                    // as well.
                    avatar.imageRequest = null;
                    if (requestId == avatar.loadToken && bitmap != null && !bitmap.isRecycled()) {
                        ImageView imageView = avatar.imageView;
                        Resources resources = avatar.getResources();
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        drawable.getPaint().setAntiAlias(true);
                        drawable.invalidateSelf();
                        drawable.setCornerRadius(avatar.cornerRadius);
                        imageView.setImageDrawable(drawable);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
        }
    }

}
