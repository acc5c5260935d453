package app.auth;

import android.view.View;
import android.view.ViewGroup;

import com.melnobex.host.MainActivity;

public final class MainInsetsListener implements b0.n_2 {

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
    public final b0.o0_2 c(View view, b0.o0_2 insets) {
        b0.m0_2 impl = insets.a;
        // 135: 系统栏与刘海区域
        U.c_2 systemBars = impl.f(135);
        int overlap = Math.max(0, systemBars.d - extraBottom);
        activity.bottomBar.setPadding(
                systemBars.a + paddingStart,
                paddingTop,
                systemBars.c + paddingEnd,
                overlap + bottomPadding
        );
        ViewGroup.LayoutParams params = activity.bottomBar.getLayoutParams();
        int target = overlap + listBottomPadding + extraBottom - extraBottom;
        if (params.height != target) {
            params.height = target;
            activity.bottomBar.setLayoutParams(params);
        }
        return impl.l(0, 0, 0, systemBars.d);
    }
}
