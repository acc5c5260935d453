package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class VideoPlayerCallbacks implements ActivityResultCallback, OnApplyWindowInsetsListener, StatusCallback {
    public final PopoVideoPlayerActivity activity;

    public VideoPlayerCallbacks(PopoVideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Permission result: a grant saves the video, a denial shows a short toast.
     */
    @Override
    public void onActivityResult(Object result) {
        Boolean granted = (Boolean) result;
        if (granted) {
            activity.exportVideo();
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
                activity.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                return;
            }
        }
        activity.exportVideo();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(135);
        // A 16 dp margin is added to the bar insets, e.g. 32 px at density 2.
        int margin = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = bars.top + margin;
        params.setMarginStart(bars.left + margin);
        view.setLayoutParams(params);
        return insets;
    }
}
