/*
 * Parses, classifies and serializes one media attachment record. fromJson reads each field with a
 * length limit, checks the main URL and any thumbnail URL with validateUrl, and builds the record
 * without checking which kind it is. The is* predicates then decide the kind from the combination
 * of fields, and they can overlap. toJson writes every key back, and isSameAs compares all eight
 * fields.
 */
package app.chat2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import app.compat.CompatHelper;
import org.json.JSONException;
import org.json.JSONObject;

// 媒体附件：URL 必须为绝对 HTTP(S) 地址；文件、图片、视频、音频各自要求对应的字段组合。
public final class MediaAttachment {
    public final String url;
    public final String thumbnailUrl;      // image 必需；audio/file 必须为 null
    public final String mimeType;
    public final String fileName;          // file 必需且非空
    public final Long size;                // 字节数
    public final Long width;               // image 必需；video 可选；audio/file 必须为 null
    public final Long height;              // 与 width 成对
    public final Long durationMs;          // audio 必需且不小于 1000；video 可选；image/file 必须为 null

    /**
     * Matches a lowercase type and subtype, each 1 to 127 characters and starting with a letter or
     * digit. For example, image/PNG fails because of the uppercase letters.
     */
    public static final Pattern MIME_TYPE_PATTERN = Pattern.compile(
        "[a-z0-9][a-z0-9!#$&^_.+\\-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+\\-]{0,126}");

    public MediaAttachment(String url, String thumbnailUrl, String mimeType, String fileName,
                           Long size, Long width, Long height, Long durationMs) {
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.size = size;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
    }

    public static MediaAttachment fromJson(JSONObject json) throws ProtocolException {
        String url = CompatHelper.readString(json, "url", 4096, false);
        validateUrl(url);
        // A thumbnail is optional and is validated only when present.
        String thumbnailUrl = CompatHelper.readValidatedString(json, "thumbnail_url", 4096, false);
        if (thumbnailUrl != null) validateUrl(thumbnailUrl);
        return new MediaAttachment(url,
                                   thumbnailUrl,
                                   CompatHelper.readValidatedString(json, "mime_type", 255, false),
                                   CompatHelper.readValidatedString(json, "file_name", 255, true),
                                   CompatHelper.readNullableLong(json, "size"),
                                   CompatHelper.readNullableLong(json, "width"),
                                   CompatHelper.readNullableLong(json, "height"),
                                   CompatHelper.readNullableLong(json, "duration_ms"));
    }

    public static void validateUrl(String value) throws ProtocolException {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null ||
                (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                throw CompatHelper.protocolError("Media URL must be absolute HTTP(S)");
            }
        } catch (URISyntaxException exception) {
            throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Media URL is invalid", exception, 0);
        }
    }

    /**
     * Every key is written. Absent values become JSONObject.NULL rather than being left out.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("thumbnail_url", thumbnailUrl != null ? thumbnailUrl : JSONObject.NULL)
                .put("mime_type", mimeType != null ? mimeType : JSONObject.NULL)
                .put("file_name", fileName != null ? fileName : JSONObject.NULL)
                .put("size", size != null ? size : JSONObject.NULL)
                .put("width", width != null ? width : JSONObject.NULL)
                .put("height", height != null ? height : JSONObject.NULL)
                .put("duration_ms", durationMs != null ? durationMs : JSONObject.NULL);
    }

    // 宽高同时缺省，或同时为正数。
    private boolean isValidDimensions() {
        return (width == null && height == null) ||
               (width != null && width > 0L && height != null && height > 0L);
    }

    /**
     * All of these are required: a thumbnail, one of four MIME types, a positive size and positive
     * dimensions, and no duration.
     */
    public final boolean isImage() {
        return thumbnailUrl != null && mimeType != null &&
               ("image/webp".equals(mimeType) || "image/jpeg".equals(mimeType) ||
                "image/png".equals(mimeType) || "image/gif".equals(mimeType)) &&
               size != null && size > 0L && width != null && width > 0L && height != null && height > 0L &&
               durationMs == null;
    }

    /**
     * Only video/mp4 qualifies, and thumbnail and fileName are unconstrained. Dimensions must be
     * both absent or both positive, and a duration must be at least 1 ms when present.
     */
    public final boolean isVideo() {
        return "video/mp4".equals(mimeType) && size != null && size > 0L && isValidDimensions() &&
               (durationMs == null || durationMs >= 1L);
    }

    /**
     * The duration must be at least 1000, so 999 fails. A thumbnail or any dimension rules audio
     * out.
     */
    public final boolean isAudio() {
        return thumbnailUrl == null && ("audio/mp4".equals(mimeType) || "audio/wav".equals(mimeType)) &&
               size != null && size > 0L && width == null && height == null &&
               durationMs != null && durationMs >= 1000L;
    }

    /**
     * A size of 0 is accepted here, unlike the other kinds. A video/mp4 record with a fileName, no
     * dimensions and no duration satisfies both isVideo and this predicate.
     */
    public final boolean isDocument() {
        return thumbnailUrl == null && mimeType != null && MIME_TYPE_PATTERN.matcher(mimeType).matches() &&
               fileName != null && !fileName.isEmpty() && size != null && size >= 0L && width == null &&
               height == null && durationMs == null;
    }

    /**
     * url is compared with equals directly, so this side's url must be non-null. The other fields
     * use the null-aware Message2.objectsEqual.
     */
    public final boolean isSameAs(MediaAttachment other) {
        return url.equals(other.url) &&
               Message2.objectsEqual(thumbnailUrl, other.thumbnailUrl) &&
               Message2.objectsEqual(mimeType, other.mimeType) &&
               Message2.objectsEqual(fileName, other.fileName) &&
               Message2.objectsEqual(size, other.size) &&
               Message2.objectsEqual(width, other.width) &&
               Message2.objectsEqual(height, other.height) &&
               Message2.objectsEqual(durationMs, other.durationMs);
    }
}
