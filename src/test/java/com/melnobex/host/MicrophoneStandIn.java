package com.melnobex.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Stand-in of the microphone for the tests' host (Robolectric's MediaRecorder records nothing): on stop it writes
 * what a recorder of that length would (one that reached its maximum duration stopped there), an MPEG-4 audio file
 * (ftyp + moov/mvhd with the recorded duration), to the output path the app set. Use with
 * {@code @Config(shadows = MicrophoneStandIn.class)}.
 */
@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            long length = SystemClock.elapsedRealtime() - startedAt;
            out.write(m4a(getMaxDuration() > 0 ? Math.min(length, getMaxDuration()) : length));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An MPEG-4 audio file header of the given length (ms): ftyp and a moov holding only mvhd. */
    public static byte[] m4a(long durationMs) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypM4A ".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).putInt(0)
                .put("isomM4A ".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        b.putInt(8 + 108).put("moov".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        b.putInt(108).put("mvhd".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs).putInt(0x00010000).putShort((short) 0x0100);
        return b.array();
    }
}
