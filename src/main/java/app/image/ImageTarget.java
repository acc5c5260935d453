package app.image;

import A0.d_2;

import android.graphics.Bitmap;

/**
 * Returned to its owner through f(), so one owner can hand out and take back many instances.
 */
public final class ImageTarget extends u0.g_2 {
    public final d_2 owner;
    /**
     * The constructor leaves this null; whoever fills the buffer assigns it.
     */
    public Bitmap bitmap;

    public ImageTarget(d_2 owner) {
        this.owner = owner;
    }

    // Hands this buffer back to its owner once released.
    @Override
    public final void f() {
        owner.l(this);
    }
}
