// Library-only parts of app.media.codec.CallbackAdapter (camerax CallbackToFutureAdapter resolvers and AsyncFunction, media3 MediaCodecUtil score, DefaultTrackSelector TrackInfo factory, ListenerSet event, Guava Function, core InputConnectionCompat, VideoFrameReleaseHelper display listener),
// moved out of the build: the real camera-core / camera-camera2 / media3-exoplayer / Guava / androidx.core jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 3-10: imports used only by the library members
import B0.H_2;
import B0.I_2;
import B0.r_2;

import F1.L_2;
import F1.N_2;
import F1.l0_2;


// first-commit lines 12-12: imports used only by the library members
import android.content.ClipData;

// first-commit lines 14-15: imports used only by the library members
import android.graphics.RectF;
import android.os.Build;

// first-commit lines 17-19: imports used only by the library members
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;

// first-commit lines 27-27: imports used only by the library members
import app.chat2.DispatchTask3;

// first-commit lines 50-50: imports used only by the library members
import java.util.Arrays;

// first-commit lines 53-54: imports used only by the library members
import java.util.Map;
import java.util.Set;

// first-commit lines 56-57: imports used only by the library members
import o0.d0_2;


// first-commit lines 65-66: class lines naming the library interfaces B0.H_2, Q.i_2, F0.p_2, x.a0_2, J0.f, C.a_2, E1.e_2, r0.d_2, androidx.lifecycle.A_2 (the app ones stay)
public final class CallbackAdapter implements H_2, Q.i_2, F0.p_2, x.a0_2, J0.f, C.a_2, E1.e_2, r0.d_2, ResponseParser,
        b0.n_2, BitmapCallback, x1.j_2, FragmentResultListener, androidx.lifecycle.A_2 {

// first-commit lines 75-127: D (CallbackToFutureAdapter.Resolver), a (MediaCodecUtil score), apply_2 (Guava Function), b (ListenerSet event)
    @Override
    public Object D(Q.h_2 completer) {
        // Kinds 1, 5, 6 and 8 hand the completer to the target, and any other kind posts an update
        // task to the camera executor. The returned string is only a debug label.
        switch (this.kind) {
            case 1:
                B.a_2 executor = A.f.t();
                I1.s_2 future = (I1.s_2) this.target;
                C.f.e(false, future, completer, executor);
                return "nonCancellationPropagating[" + future + "]";
            case 5:
                I.l_2 settableFuture = (I.l_2) this.target;
                // The completer is kept so that the settable future can be completed later from
                // outside.
                settableFuture.p = completer;
                return "SettableFuture hashCode: " + settableFuture.hashCode();
            case 6:
                ((I.n_2) this.target).k = completer;
                return "SurfaceOutputImpl close future complete";
            case 8:
                ((L.v) this.target).k.set(completer);
                return "textureViewImpl_waitForNextFrame";
            default:
                q.i_2 camera = (q.i_2) this.target;
                DispatchTask3 task = new DispatchTask3(camera, 26, completer);
                camera.d.execute(task);
                return "updateSessionConfigAsync";
        }
    }

    @Override
    public int a(Object obj) {
        r_2 codecInfo = (r_2) obj;
        o0.s_2 format = (o0.s_2) this.target;
        String sampleMimeType = format.m;
        String codecMimeType = codecInfo.b;
        // Scores 1 only when the codec mime type matches the sample mime type or I_2.b(format),
        // and c(format, false) accepts the format. Otherwise it scores 0.
        return (!codecMimeType.equals(sampleMimeType) && !codecMimeType.equals(I_2.b(format)) ? 0 : 1) == 0
                || !codecInfo.c(format, false) ? 0 : 1;
    }

    @Override
    public Object apply_2(Object obj) {
        c1.p_2 value = (c1.p_2) obj;
        return value;
    }

    @Override
    public void b(Object obj) {
        ((L_2) this.target).a((f1.a_2) obj);
    }


// first-commit lines 208-234: e (DefaultTrackSelector TrackInfo factory)
    @Override
    public l0_2 e(int rendererIndex, d0_2 group, int[] formatSupport) {
        F1.D_2 empty = N_2.b;
        F1.t_2.d(4, "initialCapacity");
        Object[] items = new Object[4];
        int index = 0;
        int size = 0;
        // Builds one track entry per index in the group, in order. formatSupport needs at least
        // group.a entries.
        while (index < group.a) {
            int support = formatSupport[index];
            F0.k_2 parameters = (F0.k_2) this.target;
            F0.h_2 trackInfo = new F0.h_2(rendererIndex, group, index, parameters, support);
            int needed = size + 1;
            // The array grows only when it is full.
            if (items.length < needed) {
                items = Arrays.copyOf(items, F1.I_2.g(items.length, needed));
            } else if (0 != 0) {
                items = (Object[]) items.clone();
            }
            items[size] = trackInfo;
            index++;
            size = needed;
        }
        return N_2.i(size, items);
    }


// first-commit lines 318-326: h
    @Override
    public long h(long timeUs) {
        J0.t_2 metadata = (J0.t_2) this.target;
        // Converts microseconds to an index at metadata.e per second, clamped to 0..j-1. For
        // example, e=44100 and 500000 us give 22050. The code multiplies before dividing so the
        // fraction is not lost.
        return r0.y_2.i(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L);
    }


// first-commit lines 331-414: j, commitContent (InputConnectionCompat), onDisplayChanged (VideoFrameReleaseHelper), r, apply (AsyncFunction)

    @Override
    public void j(x.i_2 info) {
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.target).entrySet()) {
            // Rotation is taken relative to the key's f and reversed when g is set. For example,
            // b=90 and f=180 give -90, which becomes 270, or 90 when reversed.
            int rotation = info.b - ((I.c_2) entry.getKey()).f;
            if (((I.c_2) entry.getKey()).g) {
                rotation = -rotation;
            }
            RectF normalizedRect = A.g_2.a;
            // Keep the rotation within 0..359
            int normalizedRotation = (rotation % 360 + 360) % 360;
            ((I.m_2) entry.getValue()).f(normalizedRotation, -1);
        }
    }

    public boolean commitContent(c2.a_2 contentInfo, int flags, Bundle opts) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean handled = false;
        // On API 25+ with flag bit 1 set, permission is requested first. If that fails, the method
        // returns false and commits nothing.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((d0.g_2) contentInfo.b).w();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return handled;
            }
            Parcelable parcelable = (Parcelable) ((d0.g_2) contentInfo.b).s();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copies the bundle so the caller's opts are left unchanged.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        d0.g_2 contentImpl = (d0.g_2) contentInfo.b;
        ClipData clip = new ClipData(contentImpl.q(), new ClipData.Item(contentImpl.t()));
        b0.c_2 builder;
        // API 31+ uses the platform-backed builder and older releases use the compat builder. Both
        // are given source value 2.
        if (sdkInt >= 31) {
            builder = new A0.c_2(clip, 2);
        } else {
            b0.d_2 compatBuilder = new b0.d_2();
            builder = compatBuilder;
            compatBuilder.b = clip;
            compatBuilder.c = 2;
        }
        builder.o(contentImpl.B());
        builder.c(opts);
        b0.f payload = builder.b();
        // Returns true only when the call returns null.
        if (b0.L_2.g((k.x_2) this.target, payload) == null) {
            handled = true;
        }
        return handled;
    }

    public void onDisplayChanged(Display display) {
        H0.D_2 releaseHelper = (H0.D_2) this.target;
        if (display != null) {
            // k is the frame period in nanoseconds and l is 80% of it. At 60 Hz, k=16666666 and
            // l=13333333.
            releaseHelper.l = (releaseHelper.k = (long) (1E09 / display.getRefreshRate())) * 80L / 100L;
        } else {
            r0.a_2.P("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            // Without a display, both fields fall back to the same marker value.
            releaseHelper.k = -9223372036854775807L;
            releaseHelper.l = -9223372036854775807L;
        }
    }

    @Override
    public void r(Object obj) {
        ((q.t_2) this.target).i(obj);
    }

    @Override
    public I1.s_2 apply(Object obj) {
        return ((x.o_2) this.target).j;
    }
