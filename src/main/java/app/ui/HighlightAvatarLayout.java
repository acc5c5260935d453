/*
 * Custom ViewGroup that lays out an avatar, a text block and a small badge in one row, and can
 * draw a rounded highlight ring around one anchor child. onMeasure sizes the three children,
 * onLayout places them, and dispatchDraw paints the ring over the children at the opacity held in
 * ringAlpha. avatar, textContainer and badgeContainer are used with no null check in measure and
 * layout, so they must be assigned before the first measure pass. anchorView, rightToLeft and
 * ringAlpha are read on every layout or draw, so changing them takes effect only after a
 * requestLayout or invalidate.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.melnobex.sdk.ui.AvatarView;

public final class HighlightAvatarLayout extends ViewGroup {
    /**
     * Reused by every dispatchDraw call so that drawing allocates nothing.
     */
    public final Rect anchorRect = new Rect();
    public View anchorView;
    public ValueAnimator pulseAnimator;
    public float ringAlpha;
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ringRect = new RectF();

    public AvatarView avatar;
    public FrameLayout badgeContainer;
    public LinearLayout textContainer;
    public final int avatarSize, badgeHeight, badgeMargin, badgeWidth;
    public final int edgeSpacing, gapSpacing, maxTextWidth, verticalPadding;

    public boolean rightToLeft;
    public String title;

    public HighlightAvatarLayout(android.content.Context context) {
        super(context, null);
        // All spacing values are read once as pixel sizes at construction, so they keep the
        // density and configuration in effect then.
        edgeSpacing = dimensionToPixel(2131165362);
        avatarSize = dimensionToPixel(2131165347);
        gapSpacing = dimensionToPixel(2131165346);
        maxTextWidth = dimensionToPixel(2131165359);
        verticalPadding = dimensionToPixel(2131165361);
        badgeHeight = dimensionToPixel(2131165370);
        badgeMargin = dimensionToPixel(2131165368);
        badgeWidth = dimensionToPixel(2131165369);
        
        // With child clipping turned off, content that extends past a child's bounds is not cut
        // off at that child's edge.
        setClipChildren(false);
        
        ringPaint.setStyle(Paint.Style.STROKE);
        // 设置描边宽度
        float density = getResources().getDisplayMetrics().density;
        // The ring stroke is 1.5dp wide; at density 2 that is 3px.
        ringPaint.setStrokeWidth(1.5f * density);
    }

    public final void cancelAnimation() {
        // The field is cleared before the animator is touched, so a call made while cancelling
        // sees no animator.
        var pulse = pulseAnimator;
        pulseAnimator = null;
        if (pulse != null) {
            // Update listeners are removed before cancel so no update callback runs during or
            // after the cancel; ringAlpha is then zeroed, and the redraw skips the ring.
            pulse.removeAllUpdateListeners();
            pulse.cancel();
        }
        ringAlpha = 0f;
        invalidate();
    }

    public final int dimensionToPixel(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    @Override public final void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the ring is painted on top of them.
        super.dispatchDraw(canvas);
        View child = anchorView;
        // Nothing is drawn when the ring is fully transparent, when there is no anchor, or when
        // the anchor is hidden or has not been laid out yet.
        if (ringAlpha <= 0f || child == null || child.getVisibility() != VISIBLE
                || child.getWidth() <= 0 || child.getHeight() <= 0) return;
        
        Rect frame = anchorRect;
        // The anchor's drawing rectangle is converted into this layout's coordinates, because the
        // anchor may sit inside a nested container.
        child.getDrawingRect(frame);
        offsetDescendantRectToMyCoords(child, frame);

        float density = getResources().getDisplayMetrics().density;
        float strokeW = ringPaint.getStrokeWidth();
        // The outward inset is 1.5dp plus half the stroke, so the stroke's inner edge sits 1.5dp
        // outside the anchor; at density 2 that is 3 + 1.5 = 4.5px.
        float inset = 1.5f * density + strokeW / 2f;

        RectF r = ringRect;
        r.set(frame);
        r.inset(-inset, -inset);

        Paint paint = ringPaint;
        paint.setColor(ContextCompat.getColor(getContext(), 2131099791));
        // For example, ringAlpha 0.5 gives Math.round(127.5) = 128.
        int alpha = Math.round(255f * ringAlpha);
        paint.setAlpha(alpha);

        float radius = (child instanceof TextView) ? 6f * density : 8f * density;
        // The inset is added to the corner radius so the ring's curve follows the anchor's own
        // corners; at density 2, a non-TextView anchor gets 16 + 4.5 = 20.5px.
        radius += inset;

        canvas.drawRoundRect(r, radius, radius, paint);
    }

    @Override 
    public final void onDetachedFromWindow() {
        // Stops the pulse and drops its listeners when the view leaves the window.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override 
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int avatarSize = this.avatarSize;
        int startPadding = edgeSpacing;
        int textSize = gapSpacing;

        // In the default direction the avatar is on the left, the text follows it, and the badge
        // is collapsed to zero size.
        if (!rightToLeft) {
            int avatarRight = startPadding + avatarSize;
            int textRight = avatarRight + textSize;
            avatar.layout(startPadding, verticalPadding, avatarRight, verticalPadding + avatarSize);
            textContainer.layout(textRight, verticalPadding, textRight + textContainer.getMeasuredWidth(), verticalPadding + textContainer.getMeasuredHeight());
            badgeContainer.layout(0, 0, 0, 0);
            return;
        }

        // In the mirrored direction the avatar is placed against the right edge, and the text
        // block ends one gap before it.
        int avatarLeft = w - startPadding - avatarSize;
        int textRight = avatarLeft - textSize;
        int textLeft = textRight - textContainer.getMeasuredWidth();

        avatar.layout(avatarLeft, verticalPadding, avatarLeft + avatarSize, verticalPadding + avatarSize);
        textContainer.layout(textLeft, verticalPadding, textRight, verticalPadding + textContainer.getMeasuredHeight());

        // The badge is aligned with the anchor view when there is one, else with the whole text block
        View anchor = anchorView;
        int anchorLeft = textLeft;
        int anchorTop = verticalPadding;
        int anchorHeight = textContainer.getMeasuredHeight();
        if (anchor != null) {
            // The anchor's left and top are added to the text block's origin, so they are treated
            // as coordinates relative to textContainer.
            anchorLeft += anchor.getLeft();
            anchorTop += anchor.getTop();
            anchorHeight = anchor.getHeight();
        }

        // The badge is never narrower than its height, which keeps a short label at least square.
        int badgeTotalWidth = Math.max(badgeHeight, badgeContainer.getMeasuredWidth());
        
        // 计算左边位置
        int dx = Math.max(startPadding, anchorLeft - badgeMargin - badgeTotalWidth);
        
        // 计算上下位置
        int badgeY = (anchorHeight - badgeHeight) / 2;
        // The badge is centred vertically on the anchor, but it is never moved above the anchor's
        // top when the anchor is shorter than the badge.
        int topDim = anchorTop + Math.max(0, badgeY);

        badgeContainer.layout(dx, topDim, dx + badgeTotalWidth, topDim + badgeHeight);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxEndPadding = MeasureSpec.getSize(widthMeasureSpec);
        int avatarSize = this.avatarSize;
        // The edge, avatar and gap are reserved on both sides; for example, 16 + 40 + 8 doubled is
        // 128px, which leaves 952px of a 1080px width for text.
        int padding = (edgeSpacing + avatarSize + gapSpacing) * 2;
        // The result is kept at 1px or more so a very narrow parent never produces a zero or
        // negative measure spec.
        int maxTextWidth = Math.max(1, maxEndPadding - padding);

        // The text is also capped by the configured maximum text width.
        maxTextWidth = Math.min(this.maxTextWidth, maxTextWidth);
        
        avatar.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));
        
        textContainer.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        badgeContainer.measure(MeasureSpec.makeMeasureSpec(badgeWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(badgeHeight, MeasureSpec.EXACTLY));
        
        // The height is the taller of the avatar and the text, plus the vertical padding above and
        // below.
        int contentHeight = Math.max(avatarSize, textContainer.getMeasuredHeight());
        setMeasuredDimension(resolveSize(maxEndPadding, widthMeasureSpec),
                resolveSize(contentHeight + verticalPadding * 2, heightMeasureSpec));
    }
}
