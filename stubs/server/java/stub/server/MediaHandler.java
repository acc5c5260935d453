package stub.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import stub.server.Http.Part;
import stub.server.Http.Req;
import stub.server.Http.Res;
import stub.server.Store.Media;
import stub.server.Store.User;

/**
 * Stand-in of the app's server for runs and tests: media upload (/app/sdk/media/upload with a type
 * part, /app/sdk/media/video with a cover) and download (/media/<id>/<name>). The attachment
 * metadata is measured from the bytes: image size (ImageIO, or the WebP header), WAV and MP4
 * durations and MP4 video size, and an image thumbnail is made; a send may only name an attachment
 * this server issued.
 */
public final class MediaHandler extends Area {
    public MediaHandler(Store store, Realtime realtime) {
        super(store, realtime);
    }

    @Override
    public void register(Http.Router r) {
        r.add("POST", "/app/sdk/media/upload", this::upload);
        r.add("POST", "/app/sdk/media/video", this::uploadVideo);
        r.addPrefix("/media/", req -> {
            String[] parts = req.path.split("/");
            Media media = parts.length >= 3 ? s.media.get(parts[2]) : null;
            if (media == null) throw new ApiError(404, 1004, "文件不存在");
            return new Res(200, media.mimeType, media.data);
        });
    }

    /** The attachment a send names (by its URL), checked to be of the message type. */
    static JSONObject attachment(Store s, JSONObject given, String type) {
        String url = given == null ? null : given.optString("url", null);
        int at = url == null ? -1 : url.indexOf("/media/");
        String id = at < 0 ? null : url.substring(at + 7).split("/")[0];
        Media media = id == null ? null : s.media.get(id);
        if (media == null || media.attachment == null || !type.equals(media.kind)) throw ApiError.bad("媒体无效");
        return J.parse(media.attachment.toString());
    }

    private static String fileName(Part part, String fallback) {
        String name = part.fileName == null ? "" : part.fileName.replaceAll(".*[/\\\\]", "").trim();
        if (name.isEmpty()) name = fallback;
        return name.length() > 255 ? name.substring(name.length() - 255) : name;
    }

    private Part file(Map<String, Part> parts, long maxBytes, boolean allowEmpty) {
        Part file = parts.get("file");
        if (file == null) throw ApiError.bad("缺少文件");
        if (file.data.length > maxBytes) throw ApiError.bad("文件过大");
        if (file.data.length == 0 && !allowEmpty) throw ApiError.bad("文件为空");
        return file;
    }

    private Res upload(Req req) throws IOException {
        User me = me(req);
        Map<String, Part> parts = req.multipart();
        Part typePart = parts.get("type");
        String type = typePart == null ? "" : typePart.text().trim();
        if (!Boolean.TRUE.equals(s.capabilities.get(type))) throw ApiError.forbidden(1202, "该类型已关闭");
        ChatServer.Options o = s.options;
        JSONObject attachment;
        switch (type) {
            case "image":
                attachment = image(me, file(parts, o.maxImageBytes, false));
                break;
            case "voice":
                attachment = voice(me, file(parts, o.maxVoiceBytes, false));
                break;
            case "video":
                attachment = video(me, file(parts, o.maxVideoBytes, false), null);
                break;
            case "file": {
                Part file = file(parts, o.maxFileBytes, true);
                String mime = file.contentType == null ? "" : file.contentType.toLowerCase(java.util.Locale.ROOT);
                if (!mime.matches("[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}")) mime = "application/octet-stream";
                Media media = store(me, mime, fileName(file, "file"), file.data, "file");
                attachment = J.o("url", s.mediaUrl(media), "thumbnail_url", null, "mime_type", mime,
                        "file_name", media.fileName, "size", (long) file.data.length, "width", null, "height", null,
                        "duration_ms", null);
                media.attachment = attachment;
                break;
            }
            default:
                throw ApiError.bad("type 无效");
        }
        return ok(J.o("media", attachment));
    }

    private Res uploadVideo(Req req) throws IOException {
        User me = me(req);
        if (!Boolean.TRUE.equals(s.capabilities.get("video"))) throw ApiError.forbidden(1202, "视频已关闭");
        Map<String, Part> parts = req.multipart();
        Part cover = parts.get("cover");
        if (cover == null || cover.data.length == 0 || cover.data.length > 2 * 1024 * 1024
                || ImageIO.read(new ByteArrayInputStream(cover.data)) == null) {
            throw ApiError.bad("封面无效");
        }
        Media coverMedia = store(me, "image/jpeg", "cover.jpg", cover.data, "cover");
        return ok(J.o("media", video(me, file(parts, s.options.maxVideoBytes, false), s.mediaUrl(coverMedia))));
    }

    private Media store(User me, String mime, String name, byte[] data, String kind) {
        Media media = s.storeMedia(me.userId, mime, name, data);
        media.kind = kind;
        return media;
    }

    private JSONObject image(User me, Part file) throws IOException {
        byte[] d = file.data;
        String mime;
        int[] size = null;
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) mime = "image/jpeg";
        else if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') mime = "image/png";
        else if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') mime = "image/gif";
        else if (d.length > 30 && ascii(d, 0, 4).equals("RIFF") && ascii(d, 8, 4).equals("WEBP")) {
            mime = "image/webp";
            size = webpSize(d);
        } else throw ApiError.bad("不支持的图片格式");
        BufferedImage decoded = "image/webp".equals(mime) ? null : ImageIO.read(new ByteArrayInputStream(d));
        if (decoded != null) size = new int[] {decoded.getWidth(), decoded.getHeight()};
        if (size == null || size[0] <= 0 || size[1] <= 0) throw ApiError.bad("图片无法解析");
        Media media = store(me, mime, fileName(file, "image"), d, "image");
        String thumbnailUrl = s.mediaUrl(media);
        if (decoded != null) {
            Media thumb = store(me, "image/jpeg", "thumb.jpg", thumbnail(decoded), "thumbnail");
            thumbnailUrl = s.mediaUrl(thumb);
        }
        media.attachment = J.o("url", s.mediaUrl(media), "thumbnail_url", thumbnailUrl, "mime_type", mime,
                "file_name", media.fileName, "size", (long) d.length, "width", (long) size[0], "height", (long) size[1],
                "duration_ms", null);
        return media.attachment;
    }

    /** A JPEG at most 320 px on its longer side. */
    private static byte[] thumbnail(BufferedImage image) throws IOException {
        double scale = Math.min(1.0, 320.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, java.awt.Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    private JSONObject voice(User me, Part file) {
        byte[] d = file.data;
        String mime;
        Long duration;
        if (d.length > 44 && ascii(d, 0, 4).equals("RIFF") && ascii(d, 8, 4).equals("WAVE")) {
            mime = "audio/wav";
            duration = wavDuration(d);
        } else if (d.length > 8 && ascii(d, 4, 4).equals("ftyp")) {
            mime = "audio/mp4";
            long[] info = mp4Info(d);
            duration = info[0] > 0 ? info[0] : null;
        } else {
            throw ApiError.bad("语音需为 WAV 或 MP4 音频");
        }
        if (duration == null || duration < 1000) throw ApiError.bad("语音太短或无法解析");
        if (duration > s.options.maxVoiceMs) throw ApiError.bad("语音过长");
        Media media = store(me, mime, fileName(file, "voice"), d, "voice");
        media.attachment = J.o("url", s.mediaUrl(media), "thumbnail_url", null, "mime_type", mime,
                "file_name", media.fileName, "size", (long) d.length, "width", null, "height", null, "duration_ms", duration);
        return media.attachment;
    }

    private JSONObject video(User me, Part file, String coverUrl) {
        byte[] d = file.data;
        if (d.length < 8 || !ascii(d, 4, 4).equals("ftyp")) throw ApiError.bad("视频需为 MP4");
        long[] info = mp4Info(d);
        Media media = store(me, "video/mp4", fileName(file, "video.mp4"), d, "video");
        boolean sized = info[1] > 0 && info[2] > 0;
        media.attachment = J.o("url", s.mediaUrl(media), "thumbnail_url", coverUrl, "mime_type", "video/mp4",
                "file_name", media.fileName, "size", (long) d.length, "width", sized ? info[1] : null,
                "height", sized ? info[2] : null, "duration_ms", info[0] > 0 ? info[0] : null);
        return media.attachment;
    }

    private static String ascii(byte[] d, int at, int n) {
        return at + n <= d.length ? new String(d, at, n, StandardCharsets.ISO_8859_1) : "";
    }

    /** WAV duration: data chunk size over the fmt chunk's byte rate. */
    static Long wavDuration(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        for (int at = 12; at + 8 <= d.length; ) {
            String id = ascii(d, at, 4);
            long size = b.getInt(at + 4) & 0xffffffffL;
            if ("fmt ".equals(id) && at + 20 <= d.length) byteRate = b.getInt(at + 8 + 8) & 0xffffffffL;
            if ("data".equals(id)) {
                long bytes = Math.min(size, d.length - at - 8);
                return byteRate > 0 ? bytes * 1000 / byteRate : null;
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    /** {duration ms, width, height} from an MP4's mvhd and first sized tkhd (0 when absent). */
    static long[] mp4Info(byte[] d) {
        long[] info = new long[3];
        scanBoxes(ByteBuffer.wrap(d), 0, d.length, info);
        return info;
    }

    private static void scanBoxes(ByteBuffer b, int from, int to, long[] info) {
        for (int at = from; at + 8 <= to; ) {
            long size = b.getInt(at) & 0xffffffffL;
            String type = new String(new byte[] {b.get(at + 4), b.get(at + 5), b.get(at + 6), b.get(at + 7)},
                    StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && at + 16 <= to) {
                size = b.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) return;
            int body = at + header;
            if ("moov".equals(type) || "trak".equals(type)) {
                scanBoxes(b, body, (int) (at + size), info);
            } else if ("mvhd".equals(type) && body + 32 <= at + size) {
                int version = b.get(body);
                long timescale = version == 1 ? b.getInt(body + 20) & 0xffffffffL : b.getInt(body + 12) & 0xffffffffL;
                long duration = version == 1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                if (timescale > 0) info[0] = duration * 1000 / timescale;
            } else if ("tkhd".equals(type) && info[1] == 0) {
                int version = b.get(body);
                int dims = body + (version == 1 ? 88 : 76);
                if (dims + 8 <= at + size) {
                    info[1] = (b.getInt(dims) & 0xffffffffL) >> 16;
                    info[2] = (b.getInt(dims + 4) & 0xffffffffL) >> 16;
                }
            }
            at += size;
        }
    }

    /** Width and height from a WebP header (VP8, VP8L or VP8X), or null. */
    static int[] webpSize(byte[] d) {
        String chunk = ascii(d, 12, 4);
        int p = 20;
        if ("VP8X".equals(chunk) && d.length >= p + 10) {
            int w = 1 + ((d[p + 4] & 0xff) | (d[p + 5] & 0xff) << 8 | (d[p + 6] & 0xff) << 16);
            int h = 1 + ((d[p + 7] & 0xff) | (d[p + 8] & 0xff) << 8 | (d[p + 9] & 0xff) << 16);
            return new int[] {w, h};
        }
        if ("VP8L".equals(chunk) && d.length >= p + 5 && (d[p] & 0xff) == 0x2f) {
            int bits = (d[p + 1] & 0xff) | (d[p + 2] & 0xff) << 8 | (d[p + 3] & 0xff) << 16 | (d[p + 4] & 0xff) << 24;
            return new int[] {(bits & 0x3fff) + 1, ((bits >> 14) & 0x3fff) + 1};
        }
        if ("VP8 ".equals(chunk) && d.length >= p + 10 && (d[p + 3] & 0xff) == 0x9d && (d[p + 4] & 0xff) == 0x01
                && (d[p + 5] & 0xff) == 0x2a) {
            return new int[] {((d[p + 6] & 0xff) | (d[p + 7] & 0xff) << 8) & 0x3fff,
                    ((d[p + 8] & 0xff) | (d[p + 9] & 0xff) << 8) & 0x3fff};
        }
        return null;
    }
}
