/*
 * Runnable that passes a stored bitmap to BitmapTarget.deliver when run, so the delivery can be
 * queued as a task; whatever the mode value, the same call is made.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapDeliveryTask implements Runnable {
    public final int mode;
    public final BitmapTarget task;
    public final Bitmap bitmap;

    public BitmapDeliveryTask(BitmapTarget task, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BitmapTarget.deliver(task, bitmap);
                return;
            default:
                BitmapTarget.deliver(task, bitmap);
        }
    }
}
