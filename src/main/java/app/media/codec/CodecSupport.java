/*
 * Declares codec lookup by index and count, an availability check, and two support checks against
 * codec capabilities.
 */
package app.media.codec;

import android.media.MediaCodecInfo;

public interface CodecSupport {
    MediaCodecInfo getCodecInfo(int index);

    int getCodecCount();

    boolean isAvailable();

    boolean isFormatSupported(String format, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isSizeSupported(String feature, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);
}
