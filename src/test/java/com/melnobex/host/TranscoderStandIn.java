package com.melnobex.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.Transformer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in of the video codecs for the tests' host, where media3's Transformer can't decode or encode: start() writes
 * the source's bytes to the output path (an MP4 source stays a valid MP4) and, after {@link #delayMs}, tells the
 * Transformer's listeners it completed, or failed when {@link #fail} is set. Use with
 * {@code @Config(shadows = TranscoderStandIn.class, instrumentedPackages = "androidx.media3.transformer")}.
 */
@Implements(value = Transformer.class, isInAndroidSdk = false)
public class TranscoderStandIn {
    /** How long a transcode takes. */
    public static long delayMs = 1200;
    /** The next transcodes fail (an encoder error). */
    public static boolean fail;

    @RealObject
    private Transformer real;

    @Implementation
    protected void start(EditedMediaItem item, String path) {
        Uri source = item.mediaItem.localConfiguration.uri;
        boolean ok = !fail;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(path)) {
            in.transferTo(out);
        } catch (IOException e) {
            ok = false;
        }
        ListenerSet<Transformer.Listener> listeners = ReflectionHelpers.getField(real, "listeners");
        boolean completed = ok;
        new Handler(Looper.getMainLooper()).postDelayed(() -> listeners.sendEvent(C.INDEX_UNSET, completed
                ? listener -> listener.onCompleted(null, null)
                : listener -> listener.onError(null, null, ExportException.createForUnexpected(new IOException("encoder")))), delayMs);
    }
}
