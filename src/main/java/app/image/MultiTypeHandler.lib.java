// Library-only parts of app.image.MultiTypeHandler (media3 Cue.fromBundle/toBundle (apply_2 cases 15/16) and other library-object mappers with
// Guava list transforms (apply_2), a library callback (b), media3 DefaultExtractorsFactory FLAC/MIDI extractor lookup (getExtractorConstructor),
// CameraX ImageUtil EXIF-oriented decode (decodeOriented) and Preview.SurfaceProvider (q)), moved out of the build: the real media3 / Guava / CameraX
// jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 3-33: imports used only by the library members
import A0.f;

import D0.Z_2;
import D0.y_2;

import F1.N_2;
import F1.a0_2;
import F1.b0_2;
import F1.l0_2;

import J0.n_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Surface;

import c1.p_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// first-commit lines 38-39: imports used only by the library members
import java.util.Objects;
import java.util.RandomAccess;

// first-commit lines 55-55: imports used only by the library members
import o0.d0_2;

// first-commit lines 60-60: imports used only by the library members
import app.compat.Q_2;

// first-commit lines 63-67: class line naming the library interfaces Q_2, E1.e_2, r0.d_2 (now implements Fetcher only)
public final class MultiTypeHandler
implements Q_2,
E1.e_2,
r0.d_2,
Fetcher {

// first-commit lines 78-323: apply_2 (media3 Cue bundling, library-object mappers), b (library callback), getExtractorConstructor (media3 DefaultExtractorsFactory), decodeOriented (CameraX ImageUtil)
    @Override
    public Object apply_2(Object object) {
        // Cleared only when key G is absent, so flagH can be true only when G was stored.
        boolean hasValueG = true;
        // Each type selects a mapping. Any type without a case here falls through to the time read
        // at the end.
        switch (this.type) {
            case 2: {
                l0_2 groups = ((y_2)object).h().b;
                MultiTypeHandler mapper = new MultiTypeHandler(4);
                // RandomAccess lists are wrapped in a0_2 and other lists in b0_2, each given a
                // type-4 MultiTypeHandler, so each element is mapped by case 4. N_2.k receives
                // that wrapper.
                return N_2.k(groups instanceof RandomAccess ? new a0_2(groups, mapper) : new b0_2(groups, mapper));
            }
            case 4: {
                return ((d0_2)object).c;
            }
            case 5: {
                return ((f1.a_2)object).b;
            }
            case 6: {
                return ((f1.a_2)object).c;
            }
            case 14: {
                // Only a cast, so an object of another class throws ClassCastException.
                return (p_2)object;
            }
            case 15: {
                // Rebuilds a q0.b_2 from the keys case 16 writes. The two cases must keep the same
                // keys and span type codes.
                Bundle bundle = (Bundle)object;
                CharSequence charSequence = bundle.getCharSequence(q0.b_2.r);
                if (charSequence != null) {
                    ArrayList<Bundle> arrayList = bundle.getParcelableArrayList(q0.b_2.s);
                    if (arrayList != null) {
                        SpannableString spannableString = SpannableString.valueOf(charSequence);
                        for (Bundle spanBundle : arrayList) {
                            int start = spanBundle.getInt(q0.d_2.a);
                            int end = spanBundle.getInt(q0.d_2.b);
                            int flags = spanBundle.getInt(q0.d_2.c);
                            // A missing type reads as -1. That type, and any type other than 1, 2
                            // or 3, is skipped by the continue below.
                            int spanType = spanBundle.getInt(q0.d_2.d, -1);
                            BaseBundle extras = spanBundle.getBundle(q0.d_2.e);
                            if (spanType == 3) {
                                spannableString.setSpan(new q0.e_2(), start, end, flags);
                                continue;
                            }
                            if (spanType == 2) {
                                // A type-2 span without an extras bundle throws
                                // NullPointerException here. Type 1 below additionally requires
                                // its string through requireNonNull.
                                extras.getClass();
                                spannableString.setSpan(new q0.h_2(extras.getInt(q0.h_2.d), extras.getInt(q0.h_2.e), extras.getInt(q0.h_2.f)), start, end, flags);
                                continue;
                            }
                            if (spanType != 1) continue;
                            extras.getClass();
                            spannableString.setSpan(new q0.g_2(Objects.requireNonNull(extras.getString(q0.g_2.c)), extras.getInt(q0.g_2.d)), start, end, flags);
                        }
                        charSequence = spannableString;
                    }
                } else {
                    charSequence = null;
                }
                Layout.Alignment alignment = (Layout.Alignment)bundle.getSerializable(q0.b_2.t);
                Layout.Alignment alignment2 = (Layout.Alignment)bundle.getSerializable(q0.b_2.u);
                if (alignment == null) {
                    alignment = null;
                }
                if (alignment2 == null) {
                    alignment2 = null;
                }
                // A parcelable bitmap wins. Otherwise the byte array is decoded, and data that
                // fails to decode leaves bitmap null.
                Bitmap bitmap = (Bitmap)bundle.getParcelable(q0.b_2.v);
                if (bitmap == null) {
                    byte[] byArray = bundle.getByteArray(q0.b_2.w);
                    if (byArray != null) {
                        bitmap = BitmapFactory.decodeByteArray(byArray, 0, byArray.length);
                    }
                }
                float valueX;
                int valueY;
                // x and y are read only as a pair. If either key is missing, both fall back to
                // -Float.MAX_VALUE and Integer.MIN_VALUE. D and C below follow the same rule.
                if (bundle.containsKey(q0.b_2.x) && bundle.containsKey(q0.b_2.y)) {
                    valueX = bundle.getFloat(q0.b_2.x);
                    valueY = bundle.getInt(q0.b_2.y);
                } else {
                    valueX = -3.4028235E38f;
                    valueY = Integer.MIN_VALUE;
                }
                int valueZ = bundle.containsKey(q0.b_2.z) ? bundle.getInt(q0.b_2.z) : Integer.MIN_VALUE;
                float valueA = bundle.containsKey(q0.b_2.A) ? bundle.getFloat(q0.b_2.A) : -3.4028235E38f;
                int valueB = bundle.containsKey(q0.b_2.B) ? bundle.getInt(q0.b_2.B) : Integer.MIN_VALUE;
                float valueD;
                int valueC;
                if (bundle.containsKey(q0.b_2.D) && bundle.containsKey(q0.b_2.C)) {
                    valueD = bundle.getFloat(q0.b_2.D);
                    valueC = bundle.getInt(q0.b_2.C);
                } else {
                    valueC = Integer.MIN_VALUE;
                    valueD = -3.4028235E38f;
                }
                float valueE = bundle.containsKey(q0.b_2.E) ? bundle.getFloat(q0.b_2.E) : -3.4028235E38f;
                float valueF = bundle.containsKey(q0.b_2.F) ? bundle.getFloat(q0.b_2.F) : -3.4028235E38f;
                int valueG;
                if (bundle.containsKey(q0.b_2.G)) {
                    valueG = bundle.getInt(q0.b_2.G);
                } else {
                    hasValueG = false;
                    valueG = -16777216;
                }
                // True only when H is stored as true and G is present.
                boolean flagH = !bundle.getBoolean(q0.b_2.H, false) ? false : hasValueG;
                int valueI = bundle.containsKey(q0.b_2.I) ? bundle.getInt(q0.b_2.I) : Integer.MIN_VALUE;
                // J falls back to 0, unlike the -Float.MAX_VALUE used for the other floats.
                float valueJ = bundle.containsKey(q0.b_2.J) ? bundle.getFloat(q0.b_2.J) : 0.0f;
                return new q0.b_2(charSequence, alignment, alignment2, bitmap, valueX, valueY, valueZ, valueA, valueB, valueC, valueD, valueE, valueF, flagH, valueG, valueI, valueJ);
            }
            case 16: {
                q0.b_2 source = (q0.b_2)object;
                source.getClass();
                Bundle bundle = new Bundle();
                CharSequence charSequence = source.a;
                if (charSequence != null) {
                    bundle.putCharSequence(q0.b_2.r, charSequence);
                    if (charSequence instanceof Spanned) {
                        Spanned spanned = (Spanned)charSequence;
                        String firstKey = q0.d_2.a;
                        ArrayList<Bundle> arrayList = new ArrayList<Bundle>();
                        // Spans are gathered by class in the fixed order type 1, 2, 3. Types 1 and
                        // 2 carry an extras bundle, and type 3 carries none.
                        for (q0.g_2 span : spanned.getSpans(0, spanned.length(), q0.g_2.class)) {
                            span.getClass();
                            Bundle spanBundle = new Bundle();
                            spanBundle.putString(q0.g_2.c, span.a);
                            spanBundle.putInt(q0.g_2.d, span.b);
                            arrayList.add(q0.d_2.a(spanned, span, 1, spanBundle));
                        }
                        for (q0.h_2 span : spanned.getSpans(0, spanned.length(), q0.h_2.class)) {
                            span.getClass();
                            Bundle spanBundle = new Bundle();
                            spanBundle.putInt(q0.h_2.d, span.a);
                            spanBundle.putInt(q0.h_2.e, span.b);
                            spanBundle.putInt(q0.h_2.f, span.c);
                            arrayList.add(q0.d_2.a(spanned, span, 2, spanBundle));
                        }
                        q0.e_2[] spans = spanned.getSpans(0, spanned.length(), q0.e_2.class);
                        for (q0.e_2 span : spans) {
                            arrayList.add(q0.d_2.a(spanned, span, 3, null));
                        }
                        // The span list is written only when non-empty. Case 15 then keeps the
                        // stored text unchanged.
                        if (!arrayList.isEmpty()) {
                            bundle.putParcelableArrayList(q0.b_2.s, arrayList);
                        }
                    }
                }
                // Alignments and every numeric field are written unconditionally, so case 15
                // always finds the paired keys.
                bundle.putSerializable(q0.b_2.t, source.b);
                bundle.putSerializable(q0.b_2.u, source.c);
                bundle.putFloat(q0.b_2.x, source.e);
                bundle.putInt(q0.b_2.y, source.f);
                bundle.putInt(q0.b_2.z, source.g);
                bundle.putFloat(q0.b_2.A, source.h);
                bundle.putInt(q0.b_2.B, source.i);
                bundle.putInt(q0.b_2.C, source.n);
                bundle.putFloat(q0.b_2.D, source.o);
                bundle.putFloat(q0.b_2.E, source.j);
                bundle.putFloat(q0.b_2.F, source.k);
                bundle.putBoolean(q0.b_2.H, source.l);
                bundle.putInt(q0.b_2.G, source.m);
                bundle.putInt(q0.b_2.I, source.p);
                bundle.putFloat(q0.b_2.J, source.q);
                Bitmap bitmap = source.d;
                // A bitmap is stored as PNG bytes under key w, never under key v. PNG ignores the
                // quality argument 0, and the compress result goes to r0.a_2.n.
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    r0.a_2.n(bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream));
                    bundle.putByteArray(q0.b_2.w, stream.toByteArray());
                }
                return bundle;
            }
        }
        // Case 5 returns b raw. This fallback treats object as an f1.a_2 and maps
        // -9223372036854775807 (Long.MIN_VALUE + 1) to 0.
        long value = ((f1.a_2)object).b;
        // An unset time reads as zero.
        if (value == -9223372036854775807L) {
            value = 0L;
        }
        return value;
    }

    /**
     * Only dereferences b of the Z_2, so a null b throws NullPointerException. There is no other
     * effect.
     */
    @Override
    public void b(Object object) {
        ((Z_2)object).b.getClass();
    }

    public Constructor getExtractorConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        switch (this.type) {
            case 7: {
                // Type 7 returns the FLAC extractor's int constructor only when isAvailable()
                // returns TRUE, and null otherwise. Every other type returns the MIDI extractor's
                // no-argument constructor. Missing classes throw ClassNotFoundException to the
                // caller.
                if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable", new Class[0]).invoke(null, new Object[0]))) {
                    return Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(n_2.class).getConstructor(Integer.TYPE);
                }
                return null;
            }
        }
        return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(n_2.class).getConstructor(new Class[0]);
    }

    // Decodes the bitmap and rotates it to match its EXIF orientation.
    public static Bitmap decodeOriented(int length, byte[] data) throws f {
        // Only the first length bytes are used, both for decoding and for reading EXIF, so length
        // may be smaller than data.length.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) {
            throw new f("Could not decode image data with BitmapFactory. (data.length = " + data.length + ", input length = " + length + ")");
        }
        j0.g_2 exif;
        try (InputStream stream = new ByteArrayInputStream(data, 0, length);){
            exif = new j0.g_2(stream);
        }
        catch (IOException e) {
            // An EXIF read failure is rethrown wrapped in f.
            throw new f(e);
        }
        int orientation = exif.c(1, "Orientation");
        // Orientation 3 or 4 gives 180 degrees, 6 or 7 gives 90, 5 or 8 gives 270, and any other
        // value gives 0. For example, orientation 6 rotates by 90. Values 4, 5 and 7 get only the
        // rotation, with no flip.
        int degrees = orientation != 3 && orientation != 4 ? ((orientation == 6 || orientation == 7) ? 90 : ((orientation == 5 || orientation == 8) ? 270 : 0)) : 180;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Creates a new rotated bitmap without filtering. For 90 or 270 degrees its width and
            // height are swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

// first-commit lines 476-487: q (CameraX Preview.SurfaceProvider)
    @Override
    public void q(x.b0_2 target) {
        // The texture is sized to target.b's width and height and detached from its GL context
        // before a Surface wraps it. target.a receives that surface, A.f.t(), and a D.c_2 holding
        // the surface and the texture.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(target.b.getWidth(), target.b.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        target.a(surface, A.f.t(), new D.c_2(surface, 0, surfaceTexture));
    }
}
