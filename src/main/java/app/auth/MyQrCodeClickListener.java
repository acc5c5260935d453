/*
 * Handles clicks on the QR code screen: mode 0 closes the activity, and any other mode opens the
 * same more menu that LongClickListener mode 0 opens on a long press. Both modes act on the
 * activity given at construction, and the clicked view is not read.
 */
package app.auth;

import android.view.View;

import com.melnobex.host.MyQrCodeActivity;

import java.util.concurrent.ExecutorService;

public final class MyQrCodeClickListener implements View.OnClickListener {
    public final int mode;
    public final MyQrCodeActivity activity;

    public MyQrCodeClickListener(MyQrCodeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MyQrCodeActivity activity = this.activity;
        int mode = this.mode;
        switch (mode) {
            case 0:
                ExecutorService executorService = MyQrCodeActivity.EXECUTOR;
                ((MyQrCodeActivity)activity).finish();
                return;
            default:
                ExecutorService executorService2 = MyQrCodeActivity.EXECUTOR;
                ((MyQrCodeActivity)activity).showMoreMenu();
                return;
        }
    }
}
