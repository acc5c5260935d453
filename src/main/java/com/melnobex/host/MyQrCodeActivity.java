/*
 * Shows a friend QR code for the "username" extra, with a header, an avatar and a nickname, and
 * closes with a toast if the username is missing or the code can't be built. The encoded bitmap
 * lives in qrBitmap from onCreate until onDestroy recycles it. saveQrImage snapshots the laid-out
 * qrCodeView through renderQrBitmap and hands the copy to the shared single-thread executor. The
 * busy flag, set through setBusy, makes both saveQrImage and showMoreMenu return early and dims
 * the share button. showMoreMenu builds a bottom dialog with two option rows and a cancel row.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import app.media.codec.DeferredAction;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.dispatch.TaskDispatcher;


import app.base.BaseActivity;

import app.auth.QrPermissionCallback;
import app.auth.PaddingInsetsListener;
import app.auth.MyQrCodeClickListener;
import app.auth.LongClickListener;
import app.auth.CallbackTask;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.FriendRequestCenter;


import app.ui.PermissionRequestContract;
import app.ui.ShareHelper;
import app.ui.ViewUtils;

public final class MyQrCodeActivity extends BaseActivity {

    /**
     * Static, so every instance of this activity shares one worker thread, and submitted tasks run
     * one at a time in order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Assigned in the constructor, so the launcher exists before any lifecycle callback of this
     * activity runs.
     */
    public final ActivityResultLauncher resultLauncher;
    public View qrCodeView;
    public ImageButton shareButton;
    /**
     * While true, saveQrImage and showMoreMenu return without doing anything; only setBusy changes
     * it.
     */
    public boolean busy;
    /**
     * Stays null if onCreate finishes early, and is nulled again in onDestroy after being
     * recycled.
     */
    public Bitmap qrBitmap;

    public MyQrCodeActivity() {
        PermissionRequestContract contract = new PermissionRequestContract();
        resultLauncher = registerForResult(
                new QrPermissionCallback(this),
                contract);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        WindowStyle.applyWindowColor(this, 2131099727);
        setContentView(2131558434);
        View root = findViewById(2131362031);
        // The layout's own padding is read before the insets listener is installed, so the
        // listener gets these values as its base.
        int paddingLeft = root.getPaddingLeft();
        int paddingTop = root.getPaddingTop();
        int paddingRight = root.getPaddingRight();
        int paddingBottom = root.getPaddingBottom();
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(
                paddingLeft, paddingTop, paddingRight, paddingBottom, 3);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        // Asks for an insets pass now rather than waiting for the next one the system sends.
        ViewCompat.requestApplyInsets(root);
        String username = getIntent().getStringExtra("username");
        String nickname = getIntent().getStringExtra("nickname");
        String avatar = getIntent().getStringExtra("avatar");
        // A null or empty username ends the page before any QR work, and the return skips the rest
        // of the setup.
        if (username == null || username.isEmpty()) {
            showToast(2131820681);
            finish();
            return;
        }
        try {
            // Side length in pixels, with a floor of 640: at 160 dpi, 3 × 160 = 480 gives 640,
            // while at 440 dpi it is 1320.
            int qrCodeSize = Math.max(
                    640,
                    getResources().getDisplayMetrics().densityDpi * 3);
            Bitmap bitmap;
            try {
                // A ProtocolException from validation or encoding passes through unchanged, and
                // any other exception is wrapped as INTERNAL_ERROR, so the outer catch deals with
                // a single type.
                FriendRequestCenter.checkUsername(username);
                // Uri.encode escapes the username, so reserved characters such as '&' or '#' can't
                // break the query of the link.
                bitmap = ViewUtils.encodeQrBitmap(
                        qrCodeSize,
                        "melnobex://friend?account=" +
                                Uri.encode(username));
            } catch (ProtocolException e) {
                throw e;
            } catch (Exception e) {
                throw new ProtocolException(ErrorCode.INTERNAL_ERROR, "Unable to create friend QR code", e, 0);
            }
            qrBitmap = bitmap;
        } catch (ProtocolException e) {
            // An encoding failure gets the same toast and finish as a missing username.
            showToast(2131820681);
            finish();
            return;
        }
        HostPageHeaderView header = findViewById(2131362028);
        header.setBackgroundColor(ContextCompat.getColor(
                this,
                2131099727));
        header.setDividerVisible(false);
        header.getBackButton()
                .setOnClickListener(new MyQrCodeClickListener(this, 0));
        // Kept in a field so setBusy can disable and dim it later.
        shareButton = header.getActionButton();
        shareButton.setOnClickListener(
                new MyQrCodeClickListener(this, 1));
        // This view, not the raw qrBitmap, is what renderQrBitmap draws when saving.
        qrCodeView = findViewById(2131362027);
        ((HostAvatarView) findViewById(2131362026))
                .setAvatar(nickname, avatar);
        ((TextView) findViewById(2131362030))
                .setText(nickname);
        ImageView qrImageView = findViewById(2131362029);
        qrImageView.setImageBitmap(qrBitmap);
        qrImageView.setOnLongClickListener(
                new LongClickListener(0, this));
    }

    @Override
    public final void onDestroy() {
        // Recycling frees the pixel memory, and nulling the field makes saveQrImage and
        // showMoreMenu return early if they are called afterwards.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        // With the view cleared, renderQrBitmap throws instead of drawing a detached view.
        qrCodeView = null;
        super.onDestroy();
    }

    /**
     * Draws the current qrCodeView into a new ARGB_8888 bitmap of the view's size and returns it.
     * Throws IllegalStateException if the view is gone or not yet measured to a positive width and
     * height.
     */
    public final Bitmap renderQrBitmap() {
        View view = qrCodeView;
        if (view == null ||
                view.getWidth() <= 0 ||
                view.getHeight() <= 0) {
            throw new IllegalStateException(
                    "QR code content is not ready");
        }
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so the page color is filled in first to stand
        // behind any transparent parts of the view.
        canvas.drawColor(ContextCompat.getColor(
                this,
                2131099727));
        // Shifts by the view's scroll offset, so the scrolled content lands at the bitmap's
        // origin.
        canvas.translate(
                -view.getScrollX(),
                -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }

    public final void saveQrImage() {
        if (busy || qrBitmap == null) {
            return;
        }
        // Marked busy before rendering, so a second tap during the save is ignored.
        setBusy(true);
        final Bitmap qrCodeBitmap;
        try {
            // Rendering happens on the calling thread because it draws a live view; only the
            // finished bitmap goes to the executor.
            qrCodeBitmap = renderQrBitmap();
        } catch (Exception e) {
            // On a failed render the busy state is undone, so the user can try again.
            setBusy(false);
            showToast(2131820684);
            return;
        }
        EXECUTOR.execute(
                new TaskDispatcher(this,
                        15, qrCodeBitmap));
    }

    /**
     * Leaves the button alone if onCreate never reached the header setup and shareButton is still
     * null.
     */
    public final void setBusy(boolean active) {
        busy = active;
        if (shareButton != null) {
            shareButton.setEnabled(!active);
            // 0.45 alpha marks the button as disabled while busy.
            shareButton.setAlpha(active ? 0.45f : 1f);
        }
    }

    /**
     * Each option row passes its index (0 or 1), the dialog and a new permission callback to
     * CallbackTask.
     */
    public final void showMoreMenu() {
        if (busy || qrBitmap == null) {
            return;
        }
        CharSequence[] labels = {
                getString(2131821327),
                getString(2131821330)};
        String cancel = getString(2131820588);
        QrPermissionCallback permissionCallback =
                new QrPermissionCallback(this);
        Dialog dialog = new Dialog(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundResource(
                2131230886);
        for (int index = 0; index < 2; index++) {
            int optionIndex = index;
            // Row height converts 54 dp to pixels: at density 2.75, 54 × 2.75 = 148.5, which
            // rounds to 149 px.
            list.addView(
                    ViewUtils.createTextButton(
                            this,
                            labels[index],
                            new CallbackTask(
                                    dialog,
                                    permissionCallback,
                                    optionIndex, 0)),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(
                                    54 * getResources()
                                            .getDisplayMetrics().density)));
            View divider = new View(this);
            divider.setBackgroundColor(ContextCompat.getColor(
                    this,
                    2131099695));
            // Each option is followed by a one-pixel divider, so the second option also has one
            // above the spacer.
            list.addView(
                    divider,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1));
        }
        View spacer = new View(this);
        spacer.setBackgroundColor(ContextCompat.getColor(
                this,
                2131099710));
        list.addView(spacer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(
                        8 * getResources()
                                .getDisplayMetrics().density)));
        list.addView(
                ViewUtils.createTextButton(
                        this,
                        cancel,
                        new DeferredAction(18, dialog)),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(
                                56 * getResources()
                                        .getDisplayMetrics().density)));
        dialog.setContentView(list);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        // getWindow can return null; the styling is then skipped, but the dialog is still shown.
        if (window != null) {
            // A transparent window background lets only the list's own background show.
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(
                    2131886277);
            window.addFlags(WindowManager
                    .LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params =
                    window.getAttributes();
            // Dims the screen behind the dialog to 45 percent.
            params.dimAmount = 0.45f;
            window.setAttributes(params);
        }
        dialog.show();
    }

    public final void showToast(int textRes) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT)
                .show();
    }
}
