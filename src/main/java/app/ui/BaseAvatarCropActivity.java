/*
 * Base screen for cropping an avatar image. onCreate sets up black system bars, binds the four
 * crop controls to CropClickListener actions 0 to 3, and hands the "source" Uri from the launching
 * intent to a task on a shared background executor. Subclasses supply cropImage. setProcessing and
 * setControlsEnabled share the processing flag: while processing, the loading view is shown and
 * the controls are disabled and dimmed.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.IntentCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.base.BaseActivity;
import app.chat2.DispatchTask3;
import app.media.codec.CallbackAdapter;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.AvatarCropView;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseAvatarCropActivity extends BaseActivity {
  /**
   * This single-thread executor is static, so load tasks from every instance run one at a time, in
   * the order they were submitted.
   */
  public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
  public AvatarCropView cropView;
  public View controlsContainer;
  public View loadingView;
  public TextView cancelButton;
  public ImageButton rotateLeftButton;
  public ImageButton rotateRightButton;
  public TextView confirmButton;
  public boolean processing;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WindowStyle.prepareWindow(getWindow());
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    Window window = getWindow();
    View decorView = getWindow().getDecorView();
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
    // Light appearance is turned off for both bars so their icons stay readable against the black
    // bar colours.
    controller.setAppearanceLightStatusBars(false);
    controller.setAppearanceLightNavigationBars(false);
    setContentView(R.layout.activity_avatar_crop);

    cropView = findViewById(R.id.crop_view);
    controlsContainer = findViewById(R.id.crop_controls_container);
    View header = findViewById(R.id.crop_header);
    CallbackAdapter insetsListener = new CallbackAdapter(19, this);
    ViewCompat.setOnApplyWindowInsetsListener(header, insetsListener);
    // Insets are requested at once so the header listener runs now instead of waiting for the next
    // inset change.
    ViewCompat.requestApplyInsets(header);
    loadingView = findViewById(R.id.crop_loading);
    cancelButton = findViewById(R.id.crop_cancel);
    rotateLeftButton = findViewById(R.id.crop_rotate_left);
    rotateRightButton = findViewById(R.id.crop_rotate_right);
    confirmButton = findViewById(R.id.crop_confirm);
    cancelButton.setOnClickListener(new CropClickListener(this, 0));
    rotateLeftButton.setOnClickListener(new CropClickListener(this, 1));
    rotateRightButton.setOnClickListener(new CropClickListener(this, 2));
    confirmButton.setOnClickListener(new CropClickListener(this, 3));
    // Controls start disabled until an image is loaded; processing is still false here, so cancel
    // stays enabled and the alpha stays at 1.
    setControlsEnabled(false);
    // The callback is tied to this activity as lifecycle owner, so the dispatcher removes it when
    // the activity is destroyed.
    getOnBackPressedDispatcher().addCallback(this, new BackCallback(1, this, false));

    Intent intent = getIntent();
    Uri source;
    // From API 33 the type-checked IntentCompat getter is used; older releases use the untyped
    // getter with a cast.
    if (Build.VERSION.SDK_INT >= 33) {
      source = IntentCompat.getParcelableExtra(intent, "source", Uri.class);
    } else {
      source = (Uri) intent.getParcelableExtra("source");
    }
    // Without a source there is nothing to crop: a toast is shown and the activity finishes, but
    // only while it is not already finishing or destroyed.
    if (source == null) {
      if (isAlive()) {
        Toast.makeText(this, R.string.avatar_pick_failed, Toast.LENGTH_SHORT).show();
        finish();
      }
      return;
    }
    // The loading view is shown before the load task is queued on IO_EXECUTOR.
    loadingView.setVisibility(View.VISIBLE);
    DispatchTask3 task = new DispatchTask3(this, 9, source);
    IO_EXECUTOR.execute(task);
  }

  public abstract void cropImage(File file, AvatarCropResult holder);

  public static void deleteFile(File file) {
    // Null paths and paths that are not regular files, such as directories or missing files, are
    // skipped; the delete result is not checked.
    if (file != null && file.isFile()) file.delete();
  }

  public final boolean isAlive() {
    return !isFinishing() && !isDestroyed();
  }

  public final void setProcessing(boolean value) {
    processing = value;
    loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
    // After processing ends, the controls come back only if the crop view already holds an image.
    setControlsEnabled(!value && cropView.hasImage());
  }

  public final void setControlsEnabled(boolean enabled) {
    // Cancel stays usable unless controls are disabled during processing. For example,
    // setControlsEnabled(false) with processing false keeps cancel enabled at alpha 1, while with
    // processing true cancel is disabled and the container drops to alpha 0.58.
    cancelButton.setEnabled(enabled || !processing);
    rotateLeftButton.setEnabled(enabled);
    rotateRightButton.setEnabled(enabled);
    confirmButton.setEnabled(enabled);
    controlsContainer.setAlpha(!enabled && processing ? 0.58f : 1f);
  }

}
