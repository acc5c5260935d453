package app.auth;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.melnobex.host.HostAvatarView;
import com.melnobex.sdk.ui.AvatarView;

import app.ui.AvatarEditorActivity;
import app.ui.ImageCallback;

/**
 * Bitmap result callback chosen by kind. Each kind applies a bitmap only when requestId still
 * equals the target's current token, so a late result for a superseded request is dropped.
 */
public final class BitmapTarget implements ImageCallback {
    public final int kind;
    public final Object target;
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
                    // Recycled bitmaps are skipped because drawing one throws.
                    if (requestId == avatar.updateToken && bitmap != null && !bitmap.isRecycled()) {
                        ImageView imageView = avatar.imageView;
                        Resources resources = avatar.getResources();
                        V.a_2 drawable = new V.a_2(resources, bitmap);
                        drawable.d.setAntiAlias(true);
                        drawable.invalidateSelf();
                        drawable.a(avatar.cornerRadius);
                        imageView.setImageDrawable(drawable);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            case 1:
                {
                    AvatarEditorActivity editor = (AvatarEditorActivity) target;
                    // A stale result leaves the progress view alone. A current one hides it, then
                    // shows either the image or the error and retry views.
                    if (requestId == editor.loadToken) {
                        editor.progressView.setVisibility(View.GONE);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            editor.imageView.setImageBitmap(bitmap);
                            editor.imageView.setVisibility(View.VISIBLE);
                            editor.errorView.setVisibility(View.GONE);
                        } else {
                            editor.errorView.setVisibility(View.VISIBLE);
                            editor.errorView.setContentDescription(editor.getString(2131820702));
                            editor.retryButton.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                }
            default:
                {
                    AvatarView avatar = (AvatarView) target;
                    // pendingLoad is cleared before the token check, so a stale result clears it
                    // as well.
                    avatar.pendingLoad = null;
                    if (requestId == avatar.updateToken && bitmap != null && !bitmap.isRecycled()) {
                        ImageView imageView = avatar.imageView;
                        Resources resources = avatar.getResources();
                        V.a_2 drawable = new V.a_2(resources, bitmap);
                        drawable.d.setAntiAlias(true);
                        drawable.invalidateSelf();
                        drawable.a(avatar.cornerRadius);
                        imageView.setImageDrawable(drawable);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
        }
    }

}
