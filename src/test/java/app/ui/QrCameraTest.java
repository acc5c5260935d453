/*
 * Drives the scanner's camera path without a camera by feeding its analyzer hand-built frames.
 * frame turns a bitmap into one luminance plane packed row by row and wraps it in minimal
 * ImageProxy and PlaneProxy implementations. The first test waits for the scanner fragment to set
 * its analyzer, analyzes a frame of a QR code made by the app's own encoder, and expects the
 * navigation root to switch to a result screen holding the decoded text. The second picks a plain
 * white image from the gallery and expects a toast while the scanner stays shown.
 */
package app.ui;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning with the camera: a frame with a QR code, given to the analyzer the scanner bound, opens the result. */
@RunWith(RobolectricTestRunner.class)
public class QrCameraTest {
    /** A camera frame (YUV_420_888, only the luminance plane read) showing the bitmap in grey. */
    public static ImageProxy frame(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = bitmap.getPixel(col, row);
                // Grey is the plain mean of the red, green and blue bytes of the ARGB int; pure
                // red 0xffff0000, for example, gives 255/3 = 85.
                y[row * w + col] = (byte) (((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) / 3);
            }
        }
        // Row stride equals the width and pixel stride is 1, matching the tight packing of y; each
        // getBuffer call wraps the array anew, so its position starts at 0.
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            @Override public int getRowStride() { return w; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
        };
        boolean[] closed = new boolean[1];
        return new ImageProxy() {
            @Override public void close() { closed[0] = true; }
            @Override public Rect getCropRect() { return new Rect(0, 0, w, h); }
            @Override public void setCropRect(Rect rect) { }
            @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            @Override public int getHeight() { return h; }
            @Override public int getWidth() { return w; }
            @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
            @Override public ImageInfo getImageInfo() { return null; }
            @Override public Image getImage() { return null; }
        };
    }

    @Test
    public void aFrameWithACodeOpensTheResult() throws Exception {
        TestServer.start();
        AppFlow.giveConsent();
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted before the scanner opens; the second test uses only the
        // gallery and skips this.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PopoNavigationActivity nav = QrScanFlowTest.openScanner(app);
        QrScanFragment scanner = (QrScanFragment) QrScanFlowTest.shown(nav);
        // The analyzer is set asynchronously, so the test waits up to 10 s for it before calling
        // analyze on the test thread.
        assertTrue(AppFlow.settle(10000, () -> scanner.analyzer != null));
        scanner.analyzer.analyze(frame(ViewUtils.encodeQrBitmap(300, "plain words")));
        assertTrue(AppFlow.settle(5000, () -> QrScanFlowTest.shown(nav) instanceof QrResultFragment));
        QrResultFragment result = (QrResultFragment) QrScanFlowTest.shown(nav);
        assertEquals("plain words", result.value);
    }

    @Test
    public void aPictureWithoutACodeSaysSo() throws Exception {
        TestServer.start();
        AppFlow.giveConsent();
        PopoNavigationActivity nav = QrScanFlowTest.openScanner(RuntimeEnvironment.getApplication());
        android.graphics.Bitmap blank = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        java.io.File file = java.io.File.createTempFile("blank", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            blank.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        QrScanFlowTest.pickFromGallery(nav, android.net.Uri.fromFile(file));
        assertTrue(AppFlow.settle(5000, () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null));
        // The toast text must equal the app string resource with this id.
        assertEquals(nav.getString(0x7f110296), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(QrScanFlowTest.shown(nav) instanceof QrScanFragment);
    }
}
