/*
 * Full-screen dialog that shows an image from the URL stored in its arguments, with a loading
 * spinner, an error panel with a retry button, and a save action. onCreateDialog builds the views
 * and starts the first load. loadImage bumps loadId, so ImageLoadCallback drops results of older
 * loads and sets imageLoaded on success. saveImage requires imageLoaded before it queues a
 * DispatchTask on a background executor.
 */
package app.ui;

import com.melnobex.host.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ViewClickListener;
import app.dispatch.DispatchTask;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;

/**
 * Full-screen image viewer with save action.
 */
public final class ImagePreviewDialog extends DialogFragment {
    public ZoomImageView imageView;
    public ProgressBar loadingBar;
    public LinearLayout errorLayout;

    public int loadId;           // Incremented on each loadImage() call to invalidate stale callbacks
    public boolean imageLoaded;  // Only allow save after successful load
    /**
     * Set by the first accepted saveImage call; while it is true, later calls return at once.
     */
    public boolean saveRequested;
    public final ActivityResultLauncher pickerLauncher;

    /**
     * The launcher is registered in the constructor because registerForActivityResult must be
     * called before the fragment is created.
     */
    public ImagePreviewDialog() {
        this.pickerLauncher = registerForActivityResult(
            new PermissionRequestContract(), new PermissionCallback(this));
    }

    /**
     * The URL goes into the arguments rather than a field, so it survives fragment recreation;
     * loadImage and saveImage both read it from there.
     */
    public static ImagePreviewDialog newInstance(String sourceUrl) {
        ImagePreviewDialog fragment = new ImagePreviewDialog();
        Bundle args = new Bundle();
        args.putString("popo.image_source", sourceUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(Color.BLACK);

        imageView = new ZoomImageView(requireContext(), new DelayedAction2(this, 0), new DelayedAction2(this, 1));
        imageView.setContentDescription(getString(R.string.image_viewer_description));
        root.addView(imageView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loading indicator
        loadingBar = new ProgressBar(requireContext());
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dp(40), dp(40),
            Gravity.CENTER);
        root.addView(loadingBar, loadingParams);

        // Error layout with retry button
        LinearLayout errorContainer = new LinearLayout(requireContext());
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorContainer.setGravity(Gravity.CENTER);
        TextView errorText = new TextView(requireContext());
        errorText.setText(R.string.image_preview_load_failed);
        errorText.setTextColor(Color.WHITE);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        errorText.setGravity(Gravity.CENTER);
        errorContainer.addView(errorText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retryButton = new Button(requireContext());
        retryButton.setText(R.string.image_preview_retry);
        retryButton.setAllCaps(false);
        retryButton.setOnClickListener(new ViewClickListener(7, this));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        retryParams.topMargin = dp(12);
        errorContainer.addView(retryButton, retryParams);

        errorLayout = errorContainer;
        // Hidden until a load fails; loadImage hides it again on each retry.
        errorLayout.setVisibility(View.GONE);
        root.addView(errorLayout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            ViewUtils.setSystemBarsAppearance(window, false, false);
        }

        // Called last because loadImage returns without doing anything until imageView, loadingBar
        // and errorLayout all exist.
        loadImage();
        return dialog;
    }

    public final int dp(int value) {
        // Converts dp to whole pixels, e.g. 44dp at density 2.75 is 121px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void loadImage() {
        if (imageView == null || loadingBar == null || errorLayout == null) return;

        // Example: two quick retries produce ids 2 and 3, and only the callback carrying 3 updates
        // the view. imageLoaded is cleared so saving stays blocked until the new image arrives.
        int thisLoadId = ++loadId;
        imageLoaded = false;
        imageView.setImageDrawable(null);
        errorLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        // A missing URL becomes the empty string rather than null.
        String sourceUrl = requireArguments().getString("popo.image_source", "");
        ImageCache.loadImage(requireContext(), sourceUrl,
            2048,
            104857600,
            new ImageLoadCallback(thisLoadId, this));
    }

    public final void saveImage() {
        // Needs the dialog attached and an image shown; saveRequested blocks repeated taps.
        if (!isAdded() || saveRequested || !imageLoaded) return;
        saveRequested = true;

        Toast.makeText(requireContext(), R.string.image_preview_saving, Toast.LENGTH_SHORT).show();
        String sourceUrl = requireArguments().getString("popo.image_source", "");
        Context appContext = requireContext().getApplicationContext();
        // PermissionCallback serves as this task's result callback as well as the picker
        // launcher's.
        DispatchTask request = new DispatchTask(appContext, sourceUrl,
                new PermissionCallback(this), 20);
        ThreadPools.BG_EXECUTOR.execute(request);
    }
}
