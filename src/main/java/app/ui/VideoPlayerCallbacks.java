package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import androidx.core.content.ContextCompat;
import graphics.InsetValues;
import insets.InsetsListener;
import insets.WindowInsetsWrapper;

public final class VideoPlayerCallbacks implements androidx.activity.result.b_2, InsetsListener, StatusCallback {
    public final PopoVideoPlayerActivity activity;

    public VideoPlayerCallbacks(PopoVideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Permission result: a grant saves the video, a denial shows a short toast.
     */
    @Override
    public void a(Object result) {
        Boolean granted = (Boolean) result;
        if (granted) {
            activity.saveVideo();
        } else {
            Toast.makeText(activity, 2131821149, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStatus(int status) {
        // On API 28 and below saving needs WRITE_EXTERNAL_STORAGE. If it is missing, the request
        // is launched and saving resumes in a().
        if (Build.VERSION.SDK_INT <= 28) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                activity.permissionLauncher.a("android.permission.WRITE_EXTERNAL_STORAGE");
                return;
            }
        }
        activity.saveVideo();
    }

    @Override
    public WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets) {
        InsetValues bars = insets.impl.getInsets(135);
        // A 16 dp margin is added to the bar insets, e.g. 32 px at density 2.
        int margin = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = bars.top + margin;
        params.setMarginStart(bars.left + margin);
        view.setLayoutParams(params);
        return insets;
    }
}
