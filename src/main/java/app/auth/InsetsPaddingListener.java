/*
 * Window-insets listener that keeps a page clear of the system bars. It stretches the header over
 * the top inset and adds the side and bottom insets to the content's base padding.
 */
package app.auth;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.melnobex.host.HostPageHeaderView;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final HostPageHeaderView header;
    /**
     * Base header height; zero or less leaves the header's layout height unchanged.
     */
    public final int headerHeight;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public InsetsPaddingListener(HostPageHeaderView header, int headerHeight, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        this.header = header;
        this.headerHeight = headerHeight;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    // Moves the header below the top inset and pads the content by the side and bottom insets.
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(135);
        int top = insets.top;
        View headerView = this.header;
        headerView.setPadding(0, top, 0, 0);
        int height = this.headerHeight;
        if (height > 0) {
            ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
            // For example, a 56 px header with a 24 px top inset becomes 80 px tall, and its 24 px
            // top padding keeps its contents below the bar.
            layoutParams.height = height + insets.top;
            headerView.setLayoutParams(layoutParams);
        }
        // The base padding is stored once and re-added on every pass, so repeated inset updates
        // never accumulate. The top keeps its base value because the header absorbs the top inset.
        int left = this.paddingLeft + insets.left;
        int right = this.paddingRight + insets.right;
        int bottom = this.paddingBottom + insets.bottom;
        view.setPadding(left, this.paddingTop, right, bottom);
        return windowInsets;
    }
}
