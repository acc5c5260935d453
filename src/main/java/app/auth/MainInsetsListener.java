package app.auth;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.melnobex.host.MainActivity;

public final class MainInsetsListener implements OnApplyWindowInsetsListener {

    public final MainActivity activity;

    public MainInsetsListener(MainActivity activity, int bottomInset, int leftInset, int paddingTop, int rightInset, int bottomPadding, int listSpacing) {
        this.activity = activity;
        this.extraBottom = bottomInset;
        this.paddingStart = leftInset;
        this.paddingTop = paddingTop;
        this.paddingEnd = rightInset;
        this.bottomPadding = bottomPadding;
        this.listBottomPadding = listSpacing;
    }

    public final int extraBottom;
    public final int paddingStart;
    public final int paddingTop;
    public final int paddingEnd;
    public final int bottomPadding;
    public final int listBottomPadding;

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // 135: 系统栏与刘海区域
        Insets systemBars = insets.getInsets(135);
        int overlap = Math.max(0, systemBars.bottom - extraBottom);
        activity.contentContainer.setPadding(
                systemBars.left + paddingStart,
                paddingTop,
                systemBars.right + paddingEnd,
                overlap + bottomPadding
        );
        ViewGroup.LayoutParams params = activity.contentContainer.getLayoutParams();
        int target = overlap + listBottomPadding + extraBottom - extraBottom;
        if (params.height != target) {
            params.height = target;
            activity.contentContainer.setLayoutParams(params);
        }
        return insets.inset(0, 0, 0, systemBars.bottom);
    }
}
