/*
 * Applies window insets as view padding on top of a base padding fixed at construction. Each call
 * recomputes from the stored base rather than from the view's current padding, so repeated inset
 * dispatches do not add up. Modes 0, 1 and 4 share one formula that keeps content above whichever
 * bottom inset is larger; mode 2 ignores the bottom inset, mode 3 adds it, and other modes pad
 * only the bottom. The insets are returned unchanged, so nothing is consumed.
 */
package app.auth;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.melnobex.host.AccountSecurityActivity;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.MyQrCodeActivity;
import com.melnobex.host.TextEditActivity;

import java.util.concurrent.ExecutorService;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int mode;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom, int mode) {
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        switch (this.mode) {
            case 0:
                int accountMode = AccountSecurityActivity.DEFAULT_MODE;
                Insets systemBars = windowInsetsCompat.getInsets(135);
                Insets ime = windowInsetsCompat.getInsets(8);
                // Example: a base padding of 16, 16, 16, 24 with systemBars of 0, 80, 0, 48 and an
                // ime bottom of 900 gives 16, 96, 16, 924. Once the ime bottom drops to 0, the
                // bottom falls back to 48 + 24 = 72.
                view.setPadding(left + systemBars.left, top + systemBars.top, right + systemBars.right, Math.max(systemBars.bottom, ime.bottom) + bottom);
                return windowInsetsCompat;
            case 1:
                int loginFlag = LoginActivity.DEFAULT_FLAG;
                Insets systemBars2 = windowInsetsCompat.getInsets(135);
                Insets ime2 = windowInsetsCompat.getInsets(8);
                view.setPadding(left + systemBars2.left, top + systemBars2.top, right + systemBars2.right, Math.max(systemBars2.bottom, ime2.bottom) + bottom);
                return windowInsetsCompat;
            case 2:
                Insets systemBars3 = windowInsetsCompat.getInsets(135);
                view.setPadding(left + systemBars3.left, top + systemBars3.top, right + systemBars3.right, bottom);
                return windowInsetsCompat;
            case 3:
                ExecutorService executorService = MyQrCodeActivity.EXECUTOR;
                Insets systemBars4 = windowInsetsCompat.getInsets(135);
                view.setPadding(left + systemBars4.left, top + systemBars4.top, right + systemBars4.right, bottom + systemBars4.bottom);
                return windowInsetsCompat;
            case 4:
                int textEditFlag = TextEditActivity.DEFAULT_FLAG;
                Insets systemBars5 = windowInsetsCompat.getInsets(135);
                Insets ime3 = windowInsetsCompat.getInsets(8);
                view.setPadding(left + systemBars5.left, top + systemBars5.top, right + systemBars5.right, Math.max(systemBars5.bottom, ime3.bottom) + bottom);
                return windowInsetsCompat;
            default:
                // Only the bottom edge moves here, by the bottom of the insets read with mask 10;
                // left, top and right keep their base values.
                view.setPadding(left, top, right, bottom + windowInsetsCompat.getInsets(10).bottom);
                return windowInsetsCompat;
        }
    }
}
