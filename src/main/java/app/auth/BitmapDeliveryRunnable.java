/*
 * Runnable that hands one bitmap to its BitmapTarget, so the delivery can be queued on a handler
 * or an executor; both kind values do the same thing.
 */
package app.auth;

import android.graphics.Bitmap;

public final class BitmapDeliveryRunnable implements Runnable {
    public final int kind;
    public final BitmapTarget owner;
    public final Bitmap bitmap;

    public BitmapDeliveryRunnable(BitmapTarget owner, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                owner.onBitmap(this.bitmap);

                break;
            default:
                owner.onBitmap(this.bitmap);
        }

    }
}
