/*
 * Delivers a bitmap load result to an ImagePreviewDialog; target must be that dialog, or the cast
 * fails. The result applies only while the dialog is added and requestId still equals its loadId.
 * A null bitmap shows the error layout; otherwise the image is shown and imageLoaded is set, which
 * saveImage requires.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

public final class ImageLoadCallback implements BitmapCallback {
    public final Object target;
    public final int requestId;

    public ImageLoadCallback(int requestId, Object target) {
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        ImagePreviewDialog dialog = (ImagePreviewDialog) target;
        if (dialog.isAdded()) {
            int loadId = dialog.loadId;
            // Ignore results of loads that were superseded by a later one.
            if (requestId == loadId) {
                dialog.loadingBar.setVisibility(View.GONE);
                if (bitmap == null) {
                    dialog.errorLayout.setVisibility(View.VISIBLE);
                } else {
                    dialog.imageLoaded = true;
                    dialog.imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
