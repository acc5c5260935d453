package app.ui;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Looks for a QR code in each camera frame (its luminance plane) and hands the first text found
 * to sink (ResultCallback kind 2), once: later frames are skipped until the scanner resets
 * delivered, when it resumes scanning. Runs on the scanner's camera thread.
 */
public final class QrAnalyzer implements ImageAnalysis.Analyzer {
    public final ResultCallback sink;
    /** Set when a code has been handed on; the scanner clears it to scan again. */
    public volatile boolean delivered;
    public final MultiFormatReader reader = new MultiFormatReader();

    public QrAnalyzer(ResultCallback sink) {
        this.sink = sink;
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE)));
    }

    @Override
    public final void analyze(ImageProxy image) {
        try {
            if (delivered) {
                return;
            }
            ImageProxy.PlaneProxy luminance = image.getPlanes()[0];
            int rowStride = luminance.getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            ByteBuffer buffer = luminance.getBuffer();
            buffer.rewind();
            // The last row may end before the stride, so the copy is as long as the buffer holds.
            byte[] data = new byte[rowStride * height];
            buffer.get(data, 0, Math.min(buffer.remaining(), data.length));
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false);
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            delivered = true;
            sink.onActivityResult(text);
        } catch (ReaderException | IllegalArgumentException e) {
            // No readable code in this frame.
        } finally {
            reader.reset();
            image.close();
        }
    }
}
