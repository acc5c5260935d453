/*
 * Receives a 300 by 200 image from users[0] and opens it by clicking the image's parent in the
 * chat. It waits for the ImagePreviewDialog found under the tag "popo-image-preview" to report
 * imageLoaded. The view is laid out at 480 by 800, double-tapped in the centre, and must end at a
 * larger x-scale than before. Next a press held for a second opens a sheet, whose save entry must
 * show the saved toast. The save must also leave one MediaStoreStandIn row under Pictures/IM, no
 * longer pending, whose file has the source's byte length.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MediaStoreStandIn;
import com.melnobex.host.R;
import com.melnobex.host.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A chat image opened full screen (ImagePreviewDialog): it loads, zooms on a double tap, and saves to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {
    @Test
    public void imageOpensFullScreenZoomsAndSaves() throws Exception {
        // Installed before the chat opens; the save at the end is read back from its ROWS.
        MediaStoreStandIn.install();
        String[] users = MediaSteps.friends();
        File image = MediaSteps.png("big.png", 300, 200);
        TestServer.exec("media " + users[0] + " " + users[1] + " image " + image);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);
        View[] bubble = new View[1];
        assertTrue(AppFlow.settle(10000, () -> (bubble[0] = MediaSteps.find(chat.messageList, v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable)) != null));
        ((View) bubble[0].getParent()).performClick();
        ImagePreviewDialog[] preview = new ImagePreviewDialog[1];
        assertTrue(AppFlow.settle(10000, () -> (preview[0] = (ImagePreviewDialog) chat.getParentFragmentManager()
                .findFragmentByTag("popo-image-preview")) != null && preview[0].imageLoaded));
        ZoomImageView view = preview[0].imageView;
        // The preview holds the image at its full 300-pixel width.
        assertEquals(300, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // Gives the view an exact 480 by 800 size, so that 240,400 is its centre and the image
        // matrix has a frame to fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        float before = scale(view);
        // Two taps at the same point: down at t, up at t+50, down again at t+120, up at t+170. The
        // second press starts 70 ms after the first release, inside the platform's double-tap
        // window.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 240, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 170, MotionEvent.ACTION_UP, 240, 400, 0));
        // Gives the app 600 ms to apply the zoom before the scale is read again.
        AppFlow.settle(600);
        assertTrue("double tap zooms in", scale(view) > before);

        // A down with no up, and the looper then runs for a full second, well past the long-press
        // timeout, so the preview treats it as a long press.
        t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The save entry is found by its label in the newest dialog's views.
        View save = MediaSteps.find(sheet.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(preview[0].getString(R.string.popo_image_save)));
        save.performClick();
        String saved = preview[0].getString(R.string.popo_image_saved);
        assertTrue(AppFlow.settle(5000, () -> saved.equals(ShadowToast.getTextOfLatestToast())));
        // Takes the first row in ROWS; the save is expected to have made exactly this one.
        android.content.ContentValues row = MediaStoreStandIn.ROWS.values().iterator().next();
        assertEquals("Pictures/IM", row.getAsString("relative_path"));
        // is_pending 0 means the row was released after the file was written.
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        // The stored file must have the same byte count as the PNG that was sent.
        assertEquals(image.length(), MediaStoreStandIn.file(MediaStoreStandIn.ROWS.keySet().iterator().next()).length());
    }

    /**
     * Reads the image matrix's nine values; index 0 is its x-scale.
     */
    private static float scale(ImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        return m[0];
    }
}
