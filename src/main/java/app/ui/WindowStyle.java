package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.auth.InsetsPaddingListener;

import com.melnobex.host.HostPageHeaderView;

/**
 * Window set-up shared by the screens: they draw edge to edge behind transparent system bars and pad
 * their own views by the window insets (PaddingInsetsListener, InsetsPaddingListener).
 */
public final class WindowStyle {

    private WindowStyle() {
    }

    /**
     * Lets the window's content draw behind the status and navigation bars; the views then take the
     * bars' room from the insets they are given.
     */
    public static void prepareWindow(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    /**
     * Edge to edge with the page colour as window background behind transparent bars, and dark bar
     * icons when that colour is light. Called before setContentView.
     */
    public static void applyWindowColor(Activity activity, int colorRes) {
        int color = ContextCompat.getColor(activity, colorRes);
        Window window = activity.getWindow();
        prepareWindow(window);
        window.setBackgroundDrawable(new ColorDrawable(color));
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        boolean lightBackground = ColorUtils.calculateLuminance(color) >= 0.5D;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightBackground);
        controller.setAppearanceLightNavigationBars(lightBackground);
    }

    /**
     * Pages with a HostPageHeaderView: the header takes the top inset (and grows by it when its height
     * is fixed), the content view the side and bottom insets on top of its own padding.
     */
    public static void applyHeaderInsets(View content, HostPageHeaderView header) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        InsetsPaddingListener listener = new InsetsPaddingListener(header, params == null ? 0 : params.height,
                content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(content, listener);
        ViewCompat.requestApplyInsets(content);
    }
}
