// Library-only parts of app.ui.TypedDelegate (media3 track names, CEA-608/708 caption formats, muxer, GL objects, frame processor, image asset loader, AudioAttributes; camera2 compat/quirks; profileinstaller diagnostics: every member but the (int, Object) constructor, onSizeChanged, onError and d() cases 0-2),
// moved out of the build: the real media3 (common, exoplayer, extractor, transformer, effect), camera-camera2 and profileinstaller jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 4-24: imports used only by the library members
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

// first-commit lines 27-28: import used only by the library members
import androidx.profileinstaller.ProfileInstallReceiver;


// first-commit lines 35-43: imports used only by the library members

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;

// first-commit lines 50-50: class line naming the library interfaces (now implements ResultCallback only)
public class TypedDelegate implements ResultCallback, C.c_2, q.i0_2, app.camera.selector.H_2, r1.a_2, r1.b0_2, s1.I_2, t1.c_2, o0.u_2 {

// first-commit lines 58-291: dynamicRangesFrom, readClosedCaptionFormats, getOutputSizes, getTrackName, join, setDurationAndFileSize

    /**
     * Only on API 33 or higher, and only when the camera reports profiles, is a type-20 delegate
     * returned. In every other case callers get the shared s.d_2.a instance, never null.
     */
    public static TypedDelegate dynamicRangesFrom(r.m_2 characteristics) {
        int sdkInt = Build.VERSION.SDK_INT;
        TypedDelegate dynamicRanges = null;
        if (sdkInt >= 33) {
            DynamicRangeProfiles profiles = (DynamicRangeProfiles) characteristics.a(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (profiles != null) {
                android.support.v4.media.session.b_2.m("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        sdkInt >= 33);
                dynamicRanges = new TypedDelegate(20, new s.c_2(profiles));
            }
        }
        return dynamicRanges == null ? s.d_2.a : dynamicRanges;
    }

    /**
     * Walks tag/length records in the descriptor bytes. The result stays the list in `target`
     * unless a tag-134 record appears. Each such record replaces it, so the last one wins.
     */
    public List readClosedCaptionFormats(D0.f0_2 descriptor) {
        r0.r_2 reader = new r0.r_2((byte[]) descriptor.d);
        List formats = (F1.N_2) target;
        while (reader.a() > 0) {
            int tag = reader.t();
            int length = reader.t();
            // The record end is fixed before the body is parsed, so unknown tags and unread
            // trailing bytes are skipped by the jump below.
            int end = reader.b + length;
            // 134: caption service descriptor
            if (tag == 134) {
                ArrayList list = new ArrayList<>();
                formats = list;
                // Only the low 5 bits count services, so at most 31 entries are read.
                int count = reader.t() & 0x1f;
                for (int i = 0; i < count; i++) {
                    String language = reader.r(3, E1.d_2.c);
                    int flags = reader.t();
                    // The top bit picks the 708 or 608 type. For example, flags 0x85 gives a
                    // digital service on channel 5.
                    boolean isDigital = (flags & 0x80) != 0;
                    int channel;
                    String mimeType;
                    if (isDigital) {
                        channel = flags & 0x3f;
                        mimeType = "application/cea-708";
                    } else {
                        mimeType = "application/cea-608";
                        // Non-digital services always get channel 1, whatever the low bits hold.
                        channel = 1;
                    }
                    byte readerFlags = (byte) reader.t();
                    // One byte after the flags byte is skipped unread.
                    reader.G(1);
                    // Digital services get one byte of initialization data, 1 when bit 0x40 of the
                    // read byte is set and 0 otherwise. Non-digital services get null.
                    List initializationData = isDigital
                            ? Collections.singletonList((readerFlags & 0x40) != 0 ? new byte[]{1} : new byte[]{0})
                            : null;
                    o0.r_2 builder = new o0.r_2();
                    builder.l = o0.N_2.k(mimeType);
                    builder.d = language;
                    builder.D = channel;
                    builder.n = initializationData;
                    list.add(new o0.s_2(builder));
                }
            }
            // Runs for every record, matched or not, so the reader always lands on the next tag.
            reader.F(end);
        }
        return formats;
    }

    public Size[] getOutputSizes(int format) {
        StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) target;
        // Format 34 is answered with the sizes for SurfaceTexture outputs, not by a format lookup.
        if (format == 34) {
            return streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
        }
        return streamConfigurationMap.getOutputSizes(format);
    }

    /**
     * When the MIME type gives no track type (-1), the type is inferred in this order. A video
     * codec in `codecs` gives 2. Otherwise an audio codec gives 1. Otherwise width or height gives
     * 2, and channel count or `A` gives 1. With none of these it stays -1.
     */
    public String getTrackName(o0.s_2 format) {
        int trackType = o0.N_2.f(format.m);
        int channelCount = format.z;
        int height = format.s;
        int width = format.r;
        if (trackType == -1) {
            String audioCodec = null;
            String codecs = format.j;
            String videoCodec;
            findVideoCodec: {
                if (codecs != null) {
                    String[] codecList;
                    if (TextUtils.isEmpty(codecs)) {
                        codecList = new String[0];
                    } else {
                        // Commas with surrounding spaces split the list. The -1 limit keeps
                        // trailing empty entries, and an empty string yields no entries.
                        codecList = codecs.trim().split("(\\s*,\\s*)", -1);
                    }
                    int length = codecList.length;
                    for (int i = 0; i < length; i++) {
                        videoCodec = o0.N_2.b(codecList[i]);
                        if (videoCodec != null && o0.N_2.j(videoCodec)) {
                            // Leaving the block here keeps the found codec. Falling out of the
                            // loop instead resets it to null below.
                            break findVideoCodec;
                        }
                    }
                }
                videoCodec = null;
            }
            if (videoCodec == null) {
                if (codecs != null) {
                    String[] codecList;
                    if (TextUtils.isEmpty(codecs)) {
                        codecList = new String[0];
                    } else {
                        codecList = codecs.trim().split("(\\s*,\\s*)", -1);
                    }
                    int length = codecList.length;
                    for (int i = 0; i < length; i++) {
                        String codec = o0.N_2.b(codecList[i]);
                        if (codec != null && o0.N_2.g(codec)) {
                            audioCodec = codec;
                            break;
                        }
                    }
                }
                if (audioCodec == null) {
                    if (width != -1 || height != -1) {
                        trackType = 2;
                    } else if (channelCount == -1 && format.A == -1) {
                        trackType = -1;
                    } else {
                        trackType = 1;
                    }
                } else {
                    trackType = 1;
                }
            } else {
                trackType = 2;
            }
        }
        Resources resources = (Resources) target;
        String empty = "";
        int bitrate = format.i;
        String name;
        if (trackType == 2) {
            name = join(buildRoleString(format),
                    width != -1 && height != -1 ? resources.getString(2131820645, Integer.valueOf(width), Integer.valueOf(height)) : "",
                    bitrate != -1 ? resources.getString(2131820643, Float.valueOf(bitrate / 1E06F)) : empty);
        } else if (trackType == 1) {
            String channelString = "";
            // A count of 0 or less leaves the channel part empty. Counts 3, 4, 5 and 9 or more
            // share one string, and 6 and 7 share another.
            if (channelCount != -1 && channelCount >= 1) {
                if (channelCount == 1) {
                    channelString = resources.getString(2131820644);
                } else if (channelCount == 2) {
                    channelString = resources.getString(2131820655);
                } else if (channelCount == 6 || channelCount == 7) {
                    channelString = resources.getString(2131820657);
                } else if (channelCount != 8) {
                    channelString = resources.getString(2131820656);
                } else {
                    channelString = resources.getString(2131820658);
                }
            }
            name = join(buildLanguageOrLabel(format),
                    channelString,
                    bitrate != -1 ? resources.getString(2131820643, Float.valueOf(bitrate / 1E06F)) : empty);
        } else {
            name = buildLanguageOrLabel(format);
        }
        // When every part came out empty, the name falls back to a string built from the language,
        // or to a generic string when there is no language.
        if (name.length() != 0) {
            return name;
        }
        String language = format.d;
        return language != null && !language.trim().isEmpty()
                ? resources.getString(2131820660, language)
                : resources.getString(2131820659);
    }

    /**
     * Empty parts are dropped. The first non-empty part is used as it is, and each later one is
     * merged with the running result through a format string. For example, ("", "a", "b") yields
     * the format applied to "a" and "b". A null part throws.
     */
    public String join(String... parts) {
        String result = "";
        for (String part : parts) {
            if (part.length() > 0) {
                if (TextUtils.isEmpty(result)) {
                    result = part;
                } else {
                    Object[] args = {result, part};
                    result = ((Resources) target).getString(2131820642, args);
                }
            }
        }
        return result;
    }

    public void setDurationAndFileSize(long durationUs, long fileSize) {
        app.camera.selector.U_2 exporter = (app.camera.selector.U_2) target;
        exporter.o.getClass();
        // Duration must be non-negative or the single negative sentinel one above Long.MIN_VALUE.
        // File size must be positive or exactly -1.
        r0.a_2.g(durationUs >= 0L || durationUs == -9223372036854775807L);
        boolean validSize = fileSize > 0L || fileSize == -1L;
        r0.a_2.f("Invalid file size = " + fileSize, validSize);
        app.camera.selector.Y_2 worker = exporter.p;
        // getClass() here serves as a null check and throws before anything is posted.
        worker.getClass();
        // Posting fails fast if the worker thread has already died.
        r0.a_2.m("Internal thread is dead.", worker.h.isAlive());
        r0.v handler = worker.i;
        handler.getClass();
        r0.u_2 message = r0.v.b();
        message.a = handler.a.obtainMessage(3, 0, 0, null);
        message.b();
    }

// first-commit lines 297-305: initBuilder, onIdle, a(TotalCaptureResult)
    public void initBuilder() {
        target = new F1.L_2(0);
    }

    public void onIdle() {}

    @Override
    public void a(TotalCaptureResult result) {}


// first-commit lines 345-371: c(EGLDisplay, Object, int, boolean): GL surface
    @Override
    public EGLSurface c(EGLDisplay display, Object surface, int colorTransfer, boolean isEncoderInputSurface) throws r0.j_2 {
        // Colour transfers 3 and 10 use config `c`. Transfers 6 and 7 use config `d`. Any other
        // value throws.
        int[] surfaceAttributes = r0.a_2.f;
        int[] configAttributes;
        if (colorTransfer != 3 && colorTransfer != 10) {
            configAttributes = r0.a_2.d;
            if (colorTransfer == 6) {
                // For transfer 6, only surfaces that are not encoder inputs switch to the `e`
                // surface attributes.
                if (!isEncoderInputSurface) {
                    surfaceAttributes = r0.a_2.e;
                }
            } else {
                if (colorTransfer != 7) {
                    throw new IllegalArgumentException(A.e_2.n(colorTransfer, "Unsupported color transfer: "));
                }
                // Transfer 7 is accepted only for an encoder input surface.
                r0.a_2.f("Outputting HLG to the screen is not supported.", isEncoderInputSurface);
            }
        } else {
            configAttributes = r0.a_2.c;
        }
        return r0.h_2.d(display, surface, configAttributes, surfaceAttributes);
    }


// first-commit lines 415-437: d(Object), case 7 and default (image asset loader)
            case 7:
                {
                    Void unused = (Void) result;
                    return;
                }
            default:
                {
                    Bitmap bitmap = (Bitmap) result;
                    ((app.camera.selector.F_2) target).g = 50;
                    try {
                        o0.r_2 builder = new o0.r_2();
                        builder.r = bitmap.getHeight();
                        builder.q = bitmap.getWidth();
                        builder.l = o0.N_2.k("image/*");
                        builder.x = o0.i_2.i;
                        o0.s_2 format = new o0.s_2(builder);
                        ((app.camera.selector.F_2) target).c.d(2, format);
                        ((app.camera.selector.F_2) target).d.submit(new D0.C_2(this, bitmap, format, 26));
                    } catch (RuntimeException e) {
                        ((app.camera.selector.F_2) target).c.f(app.camera.selector.B_2.a(1000, e));
                    }
                    return;
                }

// first-commit lines 440-777: e() to t(), onStateChanged, completeBuilder, buildLanguageOrLabel, buildRoleString, y(Throwable), the library constructors

    @Override
    public void e(boolean value) throws app.camera.selector.G_2 {
        ((app.camera.selector.H_2) target).e(value);
    }

    @Override
    public void f(int code, Serializable data) {
        String description;
        switch (code) {
            case 1:
                description = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                description = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                description = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                description = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                description = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                description = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                description = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                description = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                description = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                description = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                description = "";
                break;
        }
        // Codes 6, 7 and 8 are logged as errors with `data` cast to Throwable, so for those codes
        // `data` must be a Throwable or null. Unknown codes log an empty message.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", description);
        } else {
            Log.e("ProfileInstaller", description, (Throwable) data);
        }
        ((ProfileInstallReceiver) target).setResultCode(code);
    }

    @Override
    public void g(o0.M_2 value) {
        ((app.camera.selector.H_2) target).g(value);
    }

    @Override
    public EGLSurface h(EGLDisplay display, EGLContext context) throws r0.j_2 {
        return r0.a_2.u(display, context);
    }

    @Override
    public void i(K.c_2 value) {}

    @Override
    public long j() {
        return ((app.camera.selector.H_2) target).j();
    }

    @Override
    public r1.c0_2 k(Context context, o0.i_2 inputColorInfo, o0.i_2 outputColorInfo, o0.k_2 config,
            r.y_2 executor, v0.d0_2 listener, List effects, long offsetUs) {
        I1.o_2 executorService = I1.o_2.INSTANCE;
        v0.U_2 matchingEffect = null;
        // The last matching effect in the list is used.
        for (int i = 0; i < effects.size(); i++) {
            v0.E_2 effect = (v0.E_2) effects.get(i);
            if (effect instanceof v0.U_2) {
                matchingEffect = (v0.U_2) effect;
            }
        }
        return new r1.a0_2(context, (v0.u_2) target, inputColorInfo, outputColorInfo, executor, config,
                executorService, listener, true, matchingEffect, offsetUs);
    }

    @Override
    public int l(o0.s_2 format) throws app.camera.selector.G_2 {
        return ((app.camera.selector.H_2) target).l(format);
    }

    @Override
    public void m(int trackIndex, ByteBuffer buffer, long timeUs, int flags) throws app.camera.selector.G_2 {
        ((app.camera.selector.H_2) target).m(trackIndex, buffer, timeUs, flags);
    }

    /**
     * Missing or below-1 zoom values are clamped, so 0.5 or null both give 1.0.
     */
    @Override
    public float n() {
        Float maxZoom = (Float) ((r.m_2) target).a(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null) {
            return 1.0F;
        }
        if (maxZoom < 1.0F) {
            return 1.0F;
        }
        return maxZoom;
    }

    @Override
    public r1.c_2 o(r1.q_2 config, Looper looper, r1.b_2 listener) {
        return new app.camera.selector.F_2(config, listener, (t0.j_2) target);
    }

    @Override
    public EGLContext p(EGLDisplay display, int version, int[] attributes) throws r0.j_2 {
        // `target` is used as the share context. A delegate built with type 29 holds
        // EGL_NO_CONTEXT, so it creates an unshared context.
        return r0.a_2.t((EGLContext) target, display, version, attributes);
    }

    /**
     * Each GL call is followed by an error check. The new framebuffer is left bound when this
     * returns, with the texture attached at mip level 0.
     */
    @Override
    public o0.v q(int texture, int width, int height) throws r0.j_2 {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        r0.a_2.h();
        GLES20.glBindFramebuffer(36160, framebuffers[0]);
        r0.a_2.h();
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture, 0);
        r0.a_2.h();
        int framebuffer = framebuffers[0];
        return new o0.v(texture, framebuffer, width, height);
    }

    @Override
    public void r() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public float s() {
        return 1.0F;
    }

    @Override
    public void t() {}

    public void onStateChanged(int value, boolean enabled) {
        Z1.h_2 values = (Z1.h_2) target;
        // Only an enabled state adds the value. A disabled one only null-checks the holder.
        if (enabled) {
            values.a(value);
        } else {
            values.getClass();
        }
    }

    public void completeBuilder() {
        ((F1.L_2) target).i();
    }

    public String buildLanguageOrLabel(o0.s_2 format) {
        String language = format.d;
        boolean empty = TextUtils.isEmpty(language);
        String fallback = "";
        String displayName;
        // "und" is treated the same as no language, so neither yields a display name.
        if (!empty && !"und".equals(language)) {
            int sdkInt = r0.y_2.a;
            // On API 21 or higher the tag is parsed as a language tag. Older versions pass it raw
            // to the Locale constructor.
            Locale locale = sdkInt >= 21 ? Locale.forLanguageTag(language) : new Locale(language);
            Locale displayLocale;
            if (sdkInt >= 24) {
                displayLocale = Locale.getDefault(Locale.Category.DISPLAY);
            } else {
                displayLocale = Locale.getDefault();
            }
            displayName = locale.getDisplayName(displayLocale);
            if (!TextUtils.isEmpty(displayName)) {
                try {
                    // The offset is taken by code point so a surrogate pair at the start is
                    // uppercased whole.
                    int offsetByCodePoints = displayName.offsetByCodePoints(0, 1);
                    displayName = displayName.substring(0, offsetByCodePoints).toUpperCase(displayLocale)
                            + displayName.substring(offsetByCodePoints);
                } catch (IndexOutOfBoundsException e) {
                    // Keep the name as it is if it cannot be capitalized.
                }
            } else {
                displayName = "";
            }
        } else {
            displayName = "";
        }
        String name = join(displayName, buildRoleString(format));
        // The label is used only when both the language name and the roles are empty. Otherwise
        // the result is "".
        if (TextUtils.isEmpty(name)) {
            String label = format.b;
            name = !TextUtils.isEmpty(label) ? label : fallback;
        }
        return name;
    }

    /**
     * Bits 2, 4, 8 and any of 0x440 each add one string, joined in that order. For example, flags
     * 6 yields two parts.
     */
    public String buildRoleString(o0.s_2 format) {
        int mainFlag = format.f & 2;
        Resources resources = (Resources) target;
        String string;
        if (mainFlag != 0) {
            string = resources.getString(2131820646);
        } else {
            string = "";
        }
        int flags = format.f;
        if ((flags & 4) != 0) {
            string = join(string, resources.getString(2131820649));
        }
        if ((flags & 8) != 0) {
            string = join(string, resources.getString(2131820648));
        }
        return (flags & 0x440) != 0 ? join(string, resources.getString(2131820647)) : string;
    }

    @Override
    public void y(Throwable e) {
        switch (type) {
            case 7:
                // Runs under the session lock. Only states 3, 5 and 6 react, and cancellations are
                // ignored, so a cancelled open never triggers b().
                synchronized (((q.L_2) target).a) {
                    ((q.L_2) target).e.a.r();
                    int state = q.p_2.k(((q.L_2) target).l);
                    if ((state == 3 || state == 5 || state == 6) && !(e instanceof CancellationException)) {
                        A.f.n0("CaptureSession", "Opening session with fail ".concat(q.p_2.m(((q.L_2) target).l)), e);
                        ((q.L_2) target).b();
                    }
                }
                return;
            default:
                ((app.camera.selector.F_2) target).c.f(app.camera.selector.B_2.a(2000, e));
                return;
        }
    }

    public TypedDelegate(Resources resources) {
        this.type = 21;
        resources.getClass();
        this.target = resources;
    }

    public TypedDelegate(o0.e_2 attributes) {
        this.type = 4;
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        // The argument is only null-checked. The audio attributes built here are the same for
        // every input.
        attributes.getClass();
        AudioAttributes.Builder configured = builder.setContentType(0).setFlags(0).setUsage(1);
        int sdkInt = r0.y_2.a;
        if (sdkInt >= 29) {
            o0.c_2.a(configured, 1);
        }
        if (sdkInt >= 32) {
            o0.d_2.a(configured, 0);
        }
        this.target = configured.build();
    }

    public TypedDelegate(E0.c_2 quirks) {
        this.type = 25;
        this.target = (t.f) quirks.g(t.f.class);
    }

    public TypedDelegate(CameraCaptureSession session, Handler handler) {
        this.type = 9;
        // API 28 and higher wraps the session without the handler. Older versions route callbacks
        // through it.
        if (Build.VERSION.SDK_INT >= 28) {
            this.target = new r.j_2(session, null);
        } else {
            this.target = new k2.k2_2(session, new r.k_2(handler));
        }
    }

    public TypedDelegate(CameraDevice device, Handler handler) {
        this.type = 11;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            // Only this branch rejects a null device up front.
            this.target = new r.r_2(Objects.requireNonNull(device), null);
        } else if (sdkInt >= 24) {
            this.target = new r.q_2(device, new r.k_2(handler));
        } else if (sdkInt >= 23) {
            this.target = new r.p_2(device, new r.k_2(handler));
        } else {
            this.target = new k2.k2_2(device, new r.k_2(handler));
        }
    }

    public TypedDelegate(int type) {
        this.type = type;
        switch (type) {
            case 13:
                this.target = new k.n_2(9);
                return;
            // Type 15 leaves `target` null, so methods that cast it will fail.
            case 15:
                return;
            case 23:
                this.target = (t.B_2) t.j_2.a.g(t.B_2.class);
                return;
            case 24:
                this.target = (t.n_2) t.j_2.a.g(t.n_2.class);
                return;
            case 28:
                this.target = new k.n_2(18);
                return;
            case 29:
                this.target = EGL14.EGL_NO_CONTEXT;
                return;
            // Every type not listed above gets a new Z1.h_2(4).
            default:
                this.target = new Z1.h_2(4);
                return;
        }
    }
