package app.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Cover image of a video: its first frame (the sync frame nearest the start) as JPEG bytes, or
 * null when the video can't be read or has no frame.
 */
public final class Interpolator {
    /** JPEG quality of the cover; the server shows it as the video's thumbnail. */
    public static final int COVER_QUALITY = 85;

    private Interpolator() {
    }

    public static byte[] readThumbnail(ContentResolver resolver, Uri video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(video, "r")) {
            if (descriptor == null) {
                return null;
            }
            retriever.setDataSource(descriptor.getFileDescriptor());
            Bitmap frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean written = frame.compress(Bitmap.CompressFormat.JPEG, COVER_QUALITY, out);
            frame.recycle();
            return written && out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
