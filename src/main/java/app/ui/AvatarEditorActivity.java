/*
 * Base screen for viewing and replacing a user's avatar. It shows the image at avatarUrl, or the
 * first character of the nickname when there is no URL, and routes picking, camera capture,
 * cropping and permission results through activity-result launchers. Subclasses supply the layout,
 * the save button and the editor intent. Camera and editor output go to temporary files: their
 * paths survive recreation through the saved-instance Bundle, and the files are deleted when the
 * activity finishes for good. reloadAvatar drives the display state, while saveAvatar hands the
 * trimmed URL to a task on the shared ioExecutor and sets the saving flag, which blocks further
 * saves, editor launches and the options sheet.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.auth.LongClickListener;
import app.auth.ViewClickListener;
import app.chat2.DispatchTask3;
import app.base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AvatarEditorActivity extends BaseActivity {
    private static final int MAX_DISPLAY_SIZE = 1440;
    /**
     * Bundle keys under which onSaveInstanceState stores the temporary file paths; onCreate reads
     * them back.
     */
    private static final String STATE_CAMERA_FILE = "popo.avatar.camera-file";
    private static final String STATE_EDITOR_FILE = "popo.avatar.editor-file";

    /**
     * Static, so every instance shares it; its single thread runs submitted save tasks one at a
     * time in the order they were submitted.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public final ActivityResultLauncher<Intent> pickImageLauncher;
    public final ActivityResultLauncher<String> pickFileLauncher;
    public final ActivityResultLauncher<Intent> cropLauncher;
    public final ActivityResultLauncher<Uri> takePictureLauncher;
    public final ActivityResultLauncher cameraPermissionLauncher;
    public final ActivityResultLauncher storagePermissionLauncher;

    public ZoomImageView avatarView;
    public TextView initialText;
    public ProgressBar progressBar;
    public TextView errorView;
    public ImageButton saveButton;
    public BitmapTarget loadTask;
    /**
     * Incremented by every reloadAvatar call and handed to that call's load callback, so the third
     * reload in an instance carries generation 3.
     */
    public long loadGeneration;
    public String nickname;
    public String avatarUrl;
    public Uri cameraUri;
    public File cameraFile;
    public File editorFile;
    /**
     * Set by saveAvatar before the background task is queued; while it is true, saveAvatar,
     * openEditor and showAvatarOptions all return without acting.
     */
    public boolean saving;

    /**
     * Every launcher is registered while the activity is being constructed, which the Activity
     * Result API requires before the activity reaches STARTED. Each ResultCallback2 gets this
     * activity and a mode number that differs between the six launchers.
     */
    public AvatarEditorActivity() {
        ActivityResultContracts.StartActivityForResult imageChooser = new ActivityResultContracts.StartActivityForResult();
        pickImageLauncher = registerForResult(new ResultCallback2(this, 6), imageChooser);
        ActivityResultContracts.GetContent fileChooser = new ActivityResultContracts.GetContent();
        pickFileLauncher = registerForResult(new ResultCallback2(this, 7), fileChooser);
        ActivityResultContracts.StartActivityForResult imageEditor = new ActivityResultContracts.StartActivityForResult();
        cropLauncher = registerForResult(new ResultCallback2(this, 0), imageEditor);
        ActivityResultContracts.TakePicture cameraCapture = new ActivityResultContracts.TakePicture();
        takePictureLauncher = registerForResult(new ResultCallback2(this, 1), cameraCapture);
        PermissionRequestContract cameraPermission = new PermissionRequestContract();
        cameraPermissionLauncher = registerForResult(new ResultCallback2(this, 2), cameraPermission);
        PermissionRequestContract storagePermission = new PermissionRequestContract();
        storagePermissionLauncher = registerForResult(new ResultCallback2(this, 3), storagePermission);
    }

    public final void showToast(int resId) { Toast.makeText(this, resId, Toast.LENGTH_SHORT).show(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.prepareWindow(getWindow());
        // Draw behind transparent system bars.
        Window window = getWindow();
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        int sdk = Build.VERSION.SDK_INT;
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip the block; API
        // 30 and later get a different mode value than 28 and 29.
        if (sdk >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = sdk >= 30 ? 3 : 1;
            window.setAttributes(attributes);
        }
        // The contrast-enforcement setters exist from API 29; turning them off stops the system
        // from adding a scrim behind the transparent bars.
        if (sdk >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        Window barWindow = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat barController = WindowCompat.getInsetsController(barWindow, decorView);
        barController.setAppearanceLightStatusBars(false);
        barController.setAppearanceLightNavigationBars(false);
        setContentView(getLayoutId());
        final View root = findViewById(2131362061);
        final View header = findViewById(2131362058);
        final View pagePad = findViewById(2131362064);
        final View footer = findViewById(2131362048);
        // The header's layout height and the display density are read once and passed to
        // InsetPaddingListener along with the header, padding and footer views.
        final int headerHeight = header.getLayoutParams().height;
        final float density = getResources().getDisplayMetrics().density;
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetPaddingListener(header, headerHeight, density, pagePad, footer));
        // Requests a fresh insets dispatch so the listener just installed runs at least once.
        ViewCompat.requestApplyInsets(root);
        nickname = getIntent().getStringExtra("nickname");
        avatarUrl = getIntent().getStringExtra("avatar");
        // Only the camera file is checked for existence before it is restored; its URI is rebuilt
        // with the same FileProvider authority that launchCamera uses. The editor path is restored
        // as it stands.
        if (savedInstanceState != null) {
            String cachedCamera = savedInstanceState.getString(STATE_CAMERA_FILE);
            if (cachedCamera != null) {
                File restored = new File(cachedCamera);
                if (restored.isFile()) {
                    cameraFile = restored;
                    cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".melnobex.files", restored);
                }
            }
            String cachedEditor = savedInstanceState.getString(STATE_EDITOR_FILE);
            if (cachedEditor != null) editorFile = new File(cachedEditor);
        }

        initialText = findViewById(2131362057);
        progressBar = findViewById(2131362059);
        errorView = findViewById(2131362060);
        errorView.setOnClickListener(new ViewClickListener(3, this));

        FrameLayout canvas = findViewById(2131362049);
        // The zoomable view is created in code, inserted at index 1 of the canvas to fill it, and
        // starts hidden.
        avatarView = new ZoomImageView(this, null, new FragmentActionRunnable(this, 0));
        avatarView.setContentDescription(getString(2131820700));
        avatarView.setVisibility(View.GONE);
        canvas.addView(avatarView, 1, new FrameLayout.LayoutParams(-1, -1));
        saveButton = createSaveButton(new FragmentActionRunnable(this, 1), new FragmentActionRunnable(this, 2));

        // offsetByCodePoints keeps a surrogate pair whole, so a nickname beginning with an emoji
        // yields both of its chars rather than half of one. A null or empty nickname shows "?".
        String fallback = nickname != null && !nickname.isEmpty()
                ? nickname.substring(0, nickname.offsetByCodePoints(0, 1))
                : "?";
        initialText.setText(fallback);
        canvas.setOnLongClickListener(new LongClickListener(1, this));
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(2, this, false));
        // Runs last because reloadAvatar touches avatarView, initialText, errorView and
        // progressBar, which are all assigned above.
        reloadAvatar();
    }

    public abstract int getLayoutId();

    public abstract ImageButton createSaveButton(
            FragmentActionRunnable saveListener, FragmentActionRunnable editListener);

    public boolean canOpenEditor() { return true; }

    public abstract Intent createEditorIntent(Uri source);

    @Override
    public final void onSaveInstanceState(Bundle out) {
        // Only the paths are saved; onCreate rebuilds the camera URI from the path.
        if (cameraFile != null) out.putString(STATE_CAMERA_FILE, cameraFile.getAbsolutePath());
        if (editorFile != null) out.putString(STATE_EDITOR_FILE, editorFile.getAbsolutePath());
        super.onSaveInstanceState(out);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending load before the views go away.
        if (loadTask != null) loadTask.cancel();
        // A configuration change keeps the temporary files, because their paths were saved and the
        // recreated activity restores them; any other destroy deletes them.
        if (!isChangingConfigurations()) {
            deleteIfFile(cameraFile);
            deleteIfFile(editorFile);
        }
        super.onDestroy();
    }

    /**
     * Each capture gets a uniquely named file under cache/melnobex/camera.
     * FileProvider.getUriForFile throws IllegalArgumentException for a path outside its configured
     * roots. Any failure clears the camera state, removes a partly created file and shows a toast.
     */
    public final void launchCamera() {
        try {
            File directory = new File(getCacheDir(), "melnobex/camera");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Camera cache directory cannot be created");
            }
            cameraFile = File.createTempFile("avatar-", ".jpg", directory);
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".melnobex.files", cameraFile);
            takePictureLauncher.launch(cameraUri);
        } catch (IOException | IllegalArgumentException ignored) {
            cameraUri = null;
            deleteIfFile(cameraFile);
            cameraFile = null;
            showToast(2131820695);
        }
    }

    /**
     * Takes ownership of outputFile. When editing is refused (a save is running or canOpenEditor
     * is false), the file is deleted immediately. Otherwise the previously tracked editor file is
     * deleted first, so at most one editor output is kept at a time.
     */
    public final void openEditor(Uri source, File outputFile) {
        if (saving || !canOpenEditor()) {
            deleteIfFile(outputFile);
            return;
        }
        deleteIfFile(editorFile);
        editorFile = outputFile;
        cropLauncher.launch(createEditorIntent(source));
    }

    public final void reloadAvatar() {
        // Takes a new generation before anything else, so the callback created below is tied to
        // this call rather than to an earlier one.
        long generation = ++loadGeneration;
        if (loadTask != null) loadTask.cancel();
        loadTask = null;
        // Resets every view to hidden, then enables exactly one of the initials text or the
        // progress bar.
        avatarView.setImageDrawable(null);
        avatarView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // A null, empty or whitespace-only URL counts as having no avatar and shows the initials
        // text instead.
        if (avatarUrl == null || avatarUrl.trim().isEmpty()) {
            initialText.setVisibility(View.VISIBLE);
            initialText.setContentDescription(getString(2131820703));
            return;
        }
        initialText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The trimmed URL is loaded with MAX_DISPLAY_SIZE as the size argument, and the callback
        // receives the generation taken above.
        loadTask = ImageCache.loadImage(this, avatarUrl.trim(), MAX_DISPLAY_SIZE, 20971520,
                new app.auth.BitmapTarget(this, generation, 1));
    }

    public final void saveAvatar() {
        if (saving) return;
        // With no avatar URL there is nothing to save, so a toast is shown instead.
        if (avatarUrl == null || avatarUrl.trim().isEmpty()) {
            showToast(2131820710);
            return;
        }
        // On API 28 and below the write permission must be granted at runtime. The method returns
        // without setting saving, so the button stays enabled while the permission request is
        // pending.
        if (Build.VERSION.SDK_INT <= 28
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        // The flag and the dimmed, disabled button are set on the UI thread before the task is
        // queued, so a second tap returns at the first check.
        saving = true;
        saveButton.setEnabled(false);
        saveButton.setAlpha(0.45f);
        String url = avatarUrl.trim();
        ioExecutor.execute(new DispatchTask3(this, 11, url));
    }

    public final void showAvatarOptions() {
        // The options sheet is only offered when an avatar URL exists and no save is running.
        if (saving || avatarUrl == null || avatarUrl.trim().isEmpty()) return;
        ViewUtils.showBottomActionSheet(this,
                new CharSequence[]{getString(2131820707)},
                getString(2131820696),
                new ResultCallback2(this, 5));
    }

    /**
     * Compares with the constant on the left, so a null MIME type is accepted; for example
     * "image/png" gives ".png", while null or "image/jpeg" gives ".jpg".
     */
    public static String extensionFor(String mimeType) {
        if ("image/png".equals(mimeType)) return ".png";
        if ("image/webp".equals(mimeType)) return ".webp";
        if ("image/gif".equals(mimeType)) return ".gif";
        return ".jpg";
    }

    /**
     * Does nothing for null or a directory; the result of delete is ignored.
     */
    public static void deleteIfFile(File file) {
        if (file != null && file.isFile()) file.delete();
    }
}
