/*
 * Moves a badge view so that its centre sits just inside the top end corner of an anchor view each
 * time the badge is laid out. The side comes from the badge's own layout direction: the anchor's
 * right edge in left-to-right layouts and its left edge in right-to-left ones. Mode 0 treats the
 * anchor as an ImageView with a fixed 5dp inset, and every other mode treats it as an AvatarView
 * whose inset depends on the badge height.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melnobex.sdk.ui.AvatarView;

public final class AnchorLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Chooses the branch in onLayoutChange: 0 selects the ImageView branch, and any other value
     * selects the AvatarView branch.
     */
    public final int mode;
    public final Context context;
    public final View anchor;

    public AnchorLayoutListener(Context context, View anchor, int mode) {
        this.mode = mode;
        this.context = context;
        this.anchor = anchor;
    }

    @Override
    public final void onLayoutChange(View badge, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0:
                boolean hiddenEnd = badge.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int inset = ViewUtils.dpToPx(this.context, 5);
                ImageView target = (ImageView) this.anchor;
                // Subtracting half the badge size centres it on the corner point. For example, a
                // 30px wide badge with anchor right 200 and a 10px inset in a left-to-right layout
                // gets x = 200 - 10 - 15 = 175.
                float anchorX = hiddenEnd ? target.getLeft() : target.getRight();
                float offset = hiddenEnd ? inset : -inset;
                badge.setX(anchorX + offset - ((float) badge.getWidth()) / 2.0f);
                badge.setY(target.getTop() + inset - ((float) badge.getHeight()) / 2.0f);
                return;
            default:
                boolean rtl = badge.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int height = badge.getHeight();
                Context ctx = this.context;
                // Small badges sit closer to the avatar corner.
                int edgeSpacing = ViewUtils.dpToPx(ctx, height == ViewUtils.dpToPx(ctx, 10) ? 2 : 5);
                AvatarView v = (AvatarView) this.anchor;
                float anchorLeft = rtl ? v.getLeft() : v.getRight();
                float direction = rtl ? edgeSpacing : -edgeSpacing;
                badge.setX(anchorLeft + direction - ((float) badge.getWidth()) / 2.0f);
                badge.setY((float) v.getTop() + ((float) edgeSpacing) - ((float) badge.getHeight()) / 2.0f);
                return;
        }
    }
}
