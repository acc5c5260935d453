package codec;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AtomicFile;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.fragment.app.T_2;

import actionmode.ActionModeBase;
import actionmode.ActionModeWrapper;
import app.auth.ApiCall;
import app.auth.ApiException;
import app.auth.HostApiClient;
import app.auth.Session;
import app.auth.User;
import bitmap.Mask;
import callback.ActionModeCallbackWrapper;
import camera.CaptureMetadata;
import camera.ContactItem;
import camera.ExposureState;
import camera.LoadState;
import camera.SyncState;
import app.chat2.CallbackExecutor;
import app.chat2.CancellableRequest;
import chat.CaptureResults;
import chat.ContactRef;
import chat.ContactStatus;
import chat.ConversationRecord;
import app.chat2.ConversationSnapshot2;
import app.chat2.CursorRef;
import chat.DirectoryEntry;
import app.chat2.DirectoryPage;
import chat.DirectoryUpdate;
import app.chat2.DraftMention;
import chat.ErrorCode;
import app.chat2.ExecutorHolder2;
import app.chat2.ExtensionFilter;
import app.chat2.ForwardSession;
import app.chat2.MediaAttachment;
import app.chat2.MediaSource;
import chat.MessageType;
import app.chat2.ProtocolException;
import app.chat2.ResultListener;
import app.chat2.UserIdentity;
import checks.NullChecks;
import collection.SimpleMap;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import compare.FileComparator;
import app.compat.CompatHelper;
import compat.Outcome;
import compat.SurfaceResult;
import completer.FutureCompleter;
import decoder.Broker;
import decoder.RowBounds;
import delegate.AnimationEndListener;
import delegate.WindowDelegate;
import app.home.sync.ModularLogTables;
import emoji.EmojiEditableFactory;
import emoji.EmojiTextWatcher;
import extractor.ContainerExtractor;
import extractor.RectangleDetector;
import app.auth.ResultCallback;
import futures.ResultRunnable;
import holder.ValueHolder;
import app.image.MultiTypeHandler;
import app.image.TransitionSession;
import insets.Insets;
import media.MediaFormatInfo;
import media.MimeTypeUtil;
import menuview.MenuItemBase;
import menuview.MenuWrapper;
import preview.PreviewSurfaceCallback;
import preview.TexturePreview;
import scan.ScanException;
import scan.ScanPoint;
import session.SessionTask;
import settings.InflateUtil;
import settings.TraceSection;
import status.StatusResult;
import app.chat.RefreshTask;
import tasks.SerialExecutor;
import ui.ListenerRegistry;
import util.Interpolator;
import util.SdkUtils;
import viewcompat.ViewAnimator;
import viewcompat.ViewCompatHelper;
import viewcompat.ViewInsetsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One holder whose two slots mean different things depending on kind. Each constructor fixes kind
 * and the types stored in primary and secondary. The methods cast the slots without checking kind,
 * so calling a method on an instance built by another constructor fails with ClassCastException.
 * The kinds set here are 0 codec threads, 4 extension loader, 8 gradient stops, 9 byte stream, 10
 * mask scan, 14 animation, 15 fragment listeners, 17 row pages, 18 polynomial, 22 emoji text, 24
 * draft, 25 draft store, 27 directory cache and 28 media upload.
 */
public class PairHolder
        implements AudioPlayer, CaptureMetadata, ResultCallback, androidx.emoji2.text.n_2, ValueHolder,
        ApiCall, ResultListener {
    public final int kind;
    public Object primary;
    public Object secondary;

    /**
     * Both slots stay null; the byte only selects this overload.
     */
    public PairHolder(byte unused, int kind) {
        this.kind = kind;
    }

    public PairHolder(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Takes secondary before primary; the boolean only selects this overload.
     */
    public PairHolder(Object secondary, Object primary, int kind, boolean unused) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Kind 4; the flag in secondary starts false, meaning the extension has not been found
     * missing.
     */
    public PairHolder(MultiTypeHandler handler) {
        this.kind = 4;
        this.primary = handler;
        this.secondary = new AtomicBoolean(false);
    }

    /**
     * Kind 28 reads the shared executor once; a null resolver or executor fails here with its
     * name.
     */
    public PairHolder(ContentResolver resolver) {
        this.kind = 28;
        ExecutorService executor = CallbackExecutor.executor;
        this.primary = Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(executor, "executor");
        this.secondary = executor;
    }

    /**
     * Kind 22 attaches the watcher before the shared factory is installed. The factory is created
     * once under its lock and published even if the class lookup fails; every EditText gets it
     * set.
     */
    public PairHolder(EditText editText) {
        this.kind = 22;
        this.primary = editText;
        EmojiTextWatcher watcher = new EmojiTextWatcher(editText);
        this.secondary = watcher;
        editText.addTextChangedListener(watcher);
        if (EmojiEditableFactory.instance == null) {
            synchronized (EmojiEditableFactory.lock) {
                if (EmojiEditableFactory.instance == null) {
                    EmojiEditableFactory factory = new EmojiEditableFactory();

                    try {
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
                    } catch (Throwable ignored) {
                    }

                    EmojiEditableFactory.instance = factory;
                }
            }
        }

        editText.setEditableFactory(EmojiEditableFactory.instance);
    }

    /**
     * Kind 25 draft store. Only String values whose keys carry the draft prefix are copied into
     * memory. With null preferences the map starts empty and drafts live only in memory.
     */
    public PairHolder(SharedPreferences preferences) {
        super();
        this.kind = 25;
        this.primary = new ConcurrentHashMap<String, String>();
        this.secondary = preferences;
        if (preferences != null) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith("im.sdk.chat-draft.v2.") && entry.getValue() instanceof String) {
                    ((ConcurrentHashMap) this.primary).put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
    }

    public PairHolder(Animation animation) {
        this.kind = 14;
        this.primary = animation;
        this.secondary = null;
    }

    /**
     * Kind 14 fills exactly one slot: the Animation in primary or an AnimatorSet in secondary.
     */
    public PairHolder(Animator animator) {
        this.kind = 14;
        this.primary = null;
        AnimatorSet set = new AnimatorSet();
        this.secondary = set;
        set.play(animator);
    }

    /**
     * Kind 27 does not create the cache directory; saving creates it.
     */
    public PairHolder(Application application) {
        super();
        this.kind = 27;
        File directory = new File(application.getNoBackupFilesDir(), "chatapp/friends");
        ExecutorService executor = ExecutorHolder2.executor;
        this.primary = directory;
        this.secondary = executor;
    }

    public PairHolder(Mask mask) throws ScanException {
        this.kind = 10;
        this.primary = mask;
        this.secondary = new RectangleDetector(mask);
    }

    /**
     * Kind 18 polynomial. The coefficients run from highest degree to lowest, and an empty array
     * is rejected. Leading zeros are stripped, so coefficients[0] is non-zero unless the
     * polynomial is zero, which is stored as {0}; isZero, degree and add rely on this. For
     * example, {0, 0, 3, 5} becomes {3, 5} and {0, 0} becomes {0}. When nothing is stripped the
     * caller's array is kept as given, so the caller must not change it afterwards.
     */
    public PairHolder(ModularLogTables field, int[] coefficients) {
        this.kind = 18;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        } else {
            this.primary = field;
            int length = coefficients.length;
            if (length <= 1 || coefficients[0] != 0) {
                this.secondary = coefficients;
            } else {
                // strip leading zero coefficients
                int firstNonZero;
                for (firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; ++firstNonZero) {
                }

                if (firstNonZero == length) {
                    this.secondary = new int[]{0};
                } else {
                    int[] trimmed = new int[length - firstNonZero];
                    this.secondary = trimmed;
                    System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
                }
            }
        }
    }

    /**
     * Kind 17 holds one slot per row from minY to maxY inclusive, so minY 10 and maxY 14 give 5
     * slots. The bounds are copied.
     */
    public PairHolder(RowBounds bounds) {
        super();
        this.kind = 17;
        this.primary = new RowBounds(bounds);
        this.secondary = new Broker[bounds.maxY - bounds.minY + 1];
    }

    /**
     * Kind 8 needs positions at least as long as colors, and a null element fails when unboxed.
     */
    public PairHolder(ArrayList colors, ArrayList positions) {
        this.kind = 8;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];

        for (int index = 0; index < size; ++index) {
            ((int[]) this.primary)[index] = (Integer) colors.get(index);
            ((float[]) this.secondary)[index] = (Float) positions.get(index);
        }
    }

    public PairHolder() {
        super();
        this.kind = 9;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        this.primary = bytes;
        this.secondary = new DataOutputStream(bytes);
    }

    /**
     * Kind 0; the two CropActivity instances share the value and differ only in index 0 or 1.
     * createCodec reads its threads from them.
     */
    public PairHolder(int value) {
        this.kind = 0;
        CropActivity first = new CropActivity(value, 0);
        CropActivity second = new CropActivity(value, 1);
        this.primary = first;
        this.secondary = second;
    }

    public PairHolder(int startColor, int endColor) {
        this.kind = 8;
        this.primary = new int[]{startColor, endColor};
        this.secondary = new float[]{0.0F, 1.0F};
    }

    /**
     * Stops are fixed at 0, 0.5 and 1.
     */
    public PairHolder(int startColor, int centerColor, int endColor) {
        this.kind = 8;
        this.primary = new int[]{startColor, centerColor, endColor};
        this.secondary = new float[]{0.0F, 0.5F, 1.0F};
    }

    /**
     * Kind 15 listeners live in a CopyOnWriteArrayList so dispatch can iterate while they are
     * added or removed.
     */
    public PairHolder(androidx.fragment.app.T_2 fragmentManager) {
        this.kind = 15;
        NullChecks.checkNotNullParameter(fragmentManager, "fragmentManager");
        this.primary = fragmentManager;
        this.secondary = new CopyOnWriteArrayList();
    }

    public PairHolder(String text, List mentions) {
        this.kind = 24;
        this.primary = text;
        this.secondary = SdkUtils.immutableCopy(mentions);
    }

    /**
     * Kind 7 releases the SurfaceTexture and then clears the preview's detached reference so the
     * released texture is not used again. Kind 12 completes the future with the stored outcome and
     * ignores the result.
     */
    @Override
    public void onResult(Object result) {
        switch (this.kind) {
            case 7:
                android.support.v4.media.session.b_2.m(
                        "Unexpected result from SurfaceRequest. Surface was provided twice.",
                        (((SurfaceResult) result).code != 3)
                );
                Interpolator.debug("TextureViewImpl", "SurfaceTexture about to manually be destroyed");
                ((SurfaceTexture) this.primary).release();
                TexturePreview preview = ((PreviewSurfaceCallback) this.secondary).preview;
                if (preview.detachedSurfaceTexture != null) {
                    preview.detachedSurfaceTexture = null;
                }
                break;
            case 12:
                Void unused = (Void) result;
                FutureCompleter completer = (FutureCompleter) this.primary;
                completer.set((Outcome) this.secondary);
                break;
            default:
                ConversationSnapshot2 snap = ConversationSnapshot2.build((ConversationRecord) result, ((ForwardSession) this.secondary).sourceConversationId);
                ((SessionTask) this.primary).onResult(snap);
        }
    }

    @Override
    public ContactItem getSettings() {
        return ((ContactItem) this.secondary);
    }

    /**
     * Both branches return true. The wrapper is created only when the first span is added; text
     * that is already Spannable is wrapped as is, other text is copied. Flag 33 is
     * SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    @Override
    public boolean a(CharSequence text, int start, int end, androidx.emoji2.text.u_2 emoji) {
        if ((emoji.c & 4) > 0) {
            return true;
        } else {
            if ((androidx.emoji2.text.x_2) this.primary == null) {
                Spannable spannable;
                if (text instanceof Spannable) {
                    spannable = (Spannable) text;
                } else {
                    spannable = new SpannableString(text);
                }

                this.primary = new androidx.emoji2.text.x_2(spannable);
            }

            ((EmojiSpanFactory) this.secondary).getClass();
            androidx.emoji2.text.v span = new androidx.emoji2.text.v(emoji);
            ((androidx.emoji2.text.x_2) this.primary).setSpan(span, start, end, 33);
            return true;
        }
    }

    /**
     * Evaluation at 0 returns the constant term, and at 1 the field sum of all coefficients.
     * Otherwise Horner's scheme is used: {2, 3, 5} at x = 4 is (2 × 4 + 3) × 4 + 5 with the
     * field's add and multiply.
     */
    public int evaluate(int x) {
        if (x == 0) {
            return this.getCoefficient(0);
        }
        ModularLogTables field = (ModularLogTables) this.primary;
        int[] coefficients = (int[]) this.secondary;
        if (x == 1) {
            // at x = 1 the value is the sum of all coefficients
            int result = 0;
            for (int index = 0; index < coefficients.length; ++index) {
                result = field.add(result, coefficients[index]);
            }

            return result;
        } else {
            // Horner's scheme
            int result = coefficients[0];

            for (int index = 1; index < coefficients.length; ++index) {
                result = field.add(field.multiply(x, result), coefficients[index]);
            }

            return result;
        }
    }

    public boolean hasValue() {
        return (Boolean) this.secondary != null;
    }

    /**
     * The app callback hears about the end first. The pending popup show is removed so it cannot
     * appear afterwards. A running fade is cancelled before the fade-out starts, so two animators
     * do not race on alpha.
     */
    public void onDestroyActionMode2(ActionModeBase mode) {
        ActionModeCallbackWrapper wrapper = (ActionModeCallbackWrapper) this.primary;
        ActionModeWrapper wrapped = wrapper.wrapActionMode(mode);
        ActionMode.Callback callback = (ActionMode.Callback) wrapper.callback;
        callback.onDestroyActionMode(wrapped);
        WindowDelegate delegate = (WindowDelegate) this.secondary;
        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }

        if (delegate.actionModeView != null) {
            ViewAnimator previous = delegate.fadeAnimation;
            if (previous != null) {
                previous.cancel();
            }

            ViewAnimator animator = ViewCompatHelper.animate(delegate.actionModeView);
            animator.alpha(0.0F);
            delegate.fadeAnimation = animator;
            animator.setListener(new AnimationEndListener(2, this));
        }

        delegate.actionMode = null;
        ViewGroup subDecor = delegate.subDecor;
        WeakHashMap animators = ViewCompatHelper.animatorMap;
        ViewInsetsHelper.requestApplyInsets(subDecor);
        delegate.onActionModeFinished();
    }

    /**
     * Degree counts from the end because the array holds the highest degree first. For {3, 0, 7},
     * degree 0 gives 7 and degree 2 gives 3. A degree beyond the array throws.
     */
    public int getCoefficient(int degree) {
        int[] coefficients = (int[]) this.secondary;
        return coefficients[coefficients.length - 1 - degree];
    }

    /**
     * One MenuWrapper is cached per menu builder, so the callback sees the same Menu on each
     * prepare.
     */
    public boolean onPrepareActionMode2(ActionModeBase mode, MenuItemBase menuBuilder) {
        ViewGroup subDecor = ((WindowDelegate) this.secondary).subDecor;
        WeakHashMap animators = ViewCompatHelper.animatorMap;
        ViewInsetsHelper.requestApplyInsets(subDecor);
        ActionModeCallbackWrapper wrapper = (ActionModeCallbackWrapper) this.primary;
        ActionModeWrapper wrapped = wrapper.wrapActionMode(mode);
        SimpleMap menus = (SimpleMap) wrapper.menus;
        Menu wrappedMenu = (Menu) menus.get(menuBuilder);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper((Context) wrapper.context, menuBuilder);
            menus.put(menuBuilder, wrappedMenu);
        }

        ActionMode.Callback callback = (ActionMode.Callback) wrapper.callback;
        return callback.onPrepareActionMode(wrapped, wrappedMenu);
    }

    /**
     * The zero polynomial {0} has degree 0.
     */
    public int degree() {
        return ((int[]) this.secondary).length - 1;
    }

    // Walks the line with Bresenham's algorithm and counts colour changes along it.
    public int countLineTransitions(ScanPoint from, ScanPoint to) {
        int fromX = (int) from.x;
        int fromY = (int) from.y;
        int toX = (int) to.x;
        Mask mask = (Mask) this.primary;
        int height = mask.height;
        int xStep = 1;
        // Only the end row is clamped to the mask height.
        int toY = Math.min(height - 1, (int) to.y);
        int deltaY = Math.abs(toY - fromY);
        int deltaX = Math.abs(toX - fromX);
        int transitions = 0;
        boolean steep = deltaY > deltaX;
        // For steep lines the axes are swapped so the loop always steps along the longer axis;
        // mask.get swaps them back.
        if (steep) {
            int swap = fromX;
            fromX = fromY;
            fromY = swap;
            swap = toX;
            toX = toY;
            toY = swap;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        int error = -dx / 2;
        int yStep = fromY < toY ? 1 : -1;
        if (fromX >= toX) {
            xStep = -1;
        }

        boolean inBlack = mask.get(steep ? fromY : fromX, steep ? fromX : fromY);
        // The end column itself is never sampled. The walk also stops once the target row is
        // reached and a further row step is due.
        for (; fromX != toX; fromX += xStep) {
            boolean isBlack = mask.get(steep ? fromY : fromX, steep ? fromX : fromY);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }

            error += dy;
            if (error > 0) {
                if (fromY == toY) {
                    return transitions;
                }

                fromY += yStep;
                error -= dx;
            }
        }

        return transitions;
    }

    /**
     * This is correct only because the constructor strips leading zeros.
     */
    public boolean isZero() {
        return ((int[]) this.secondary)[0] == 0;
    }

    /**
     * Accepts x from 0 through width − 1 and y above 0 through height − 1.
     */
    public boolean isInsideBounds(ScanPoint point) {
        float x = point.x;
        if (x >= 0.0F) {
            Mask mask = (Mask) this.primary;
            if (x <= mask.width - 1) {
                float y = point.y;
                if (y > 0.0F && y <= mask.height - 1) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public AsyncCodecAdapter createCodec(SchedulerProvider provider) throws IOException {
        String codecName = provider.codecInfo.name;
        AsyncCodecAdapter adapter = null;
        MediaCodec codec = null;

        try {
            TraceSection.begin("createCodec:" + codecName);
            codec = MediaCodec.createByCodecName(codecName);
            MediaFormatInfo format = provider.format;
            int sdkInt = InflateUtil.sdkInt;
            int flags = 0;
            BufferEnqueuer enqueuer;
            if (sdkInt < 34 ? false : MimeTypeUtil.isVideo(format.sampleMimeType)) {
                enqueuer = new TransitionSession(2, codec);
                flags = 4;
            } else {
                enqueuer = new QueuedBufferEnqueuer(codec, (HandlerThread) ((CropActivity) this.secondary).get());
            }

            adapter = new AsyncCodecAdapter(codec, (HandlerThread) ((CropActivity) this.primary).get(), enqueuer);
            TraceSection.end();
            AsyncCodecAdapter.configure(adapter, provider.mediaFormat, provider.surface, provider.crypto, flags);
            return adapter;
        } catch (Exception e) {
            if (adapter == null) {
                if (codec != null) {
                    codec.release();
                }
            } else {
                adapter.release();
            }

            throw e;
        }
    }

    /**
     * The AtomicBoolean is both the lock and a sticky flag. After ClassNotFoundException every
     * later call returns null without retrying. Other load errors leave the flag false, so the
     * next call tries again. newInstance runs outside the lock.
     */
    public ContainerExtractor newExtractor(Object... arguments) {
        AtomicBoolean unavailable = (AtomicBoolean) this.secondary;
        Constructor constructor;
        synchronized (unavailable) {
            if (((AtomicBoolean) this.secondary).get()) {
                constructor = null;
            } else {
                try {
                    constructor = ((MultiTypeHandler) this.primary).loadConstructor();
                } catch (ClassNotFoundException e) {
                    ((AtomicBoolean) this.secondary).set(true);
                    constructor = null;
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating extension", e);
                }
            }
        }

        if (constructor == null) {
            return null;
        }

        try {
            return (ContainerExtractor) constructor.newInstance(arguments);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error creating extractor", e);
        }
    }

    /**
     * Row 12 with minY 10 maps to slot 2. Rows outside the bounds give indexes the page array
     * rejects.
     */
    public int pageIndexOf(int row) {
        return row - ((RowBounds) this.primary).minY;
    }

    public Broker findNearestPage(int row) {
        Broker[] pages = (Broker[]) this.secondary;
        Broker page = pages[this.pageIndexOf(row)];
        if (page != null) {
            return page;
        }

        // Searches up to 4 slots either side, nearest first, checking the lower side before the
        // upper at each distance. Returns null when none is filled.
        for (int distance = 1; distance < 5; ++distance) {
            int before = this.pageIndexOf(row) - distance;
            if (before >= 0) {
                Broker candidate = pages[before];
                if (candidate != null) {
                    return candidate;
                }
            }

            int after = this.pageIndexOf(row) + distance;
            if (after < pages.length) {
                Broker candidate = pages[after];
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * A scalar of 0 returns the field's zero, and 1 returns this instance unchanged.
     */
    public PairHolder multiplyByScalar(int scalar) {
        ModularLogTables field = (ModularLogTables) this.primary;
        if (scalar == 0) {
            return field.zero;
        } else if (scalar == 1) {
            return this;
        } else {
            int[] coefficients = (int[]) this.secondary;
            int length = coefficients.length;
            int[] product = new int[length];

            for (int index = 0; index < length; ++index) {
                product[index] = field.multiply(coefficients[index], scalar);
            }

            return new PairHolder(field, product);
        }
    }

    /**
     * Either operand being zero returns the field's shared zero. Otherwise the product has m + n −
     * 1 coefficients; for example, 3 and 2 coefficients give 4.
     */
    public PairHolder multiply(PairHolder other) {
        ModularLogTables otherField = (ModularLogTables) other.primary;
        ModularLogTables field = (ModularLogTables) this.primary;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (!this.isZero() && !other.isZero()) {
            int[] coefficients = (int[]) this.secondary;
            int length = coefficients.length;
            int[] otherCoefficients = (int[]) other.secondary;
            int otherLength = otherCoefficients.length;
            int[] product = new int[length + otherLength - 1];

            for (int i = 0; i < length; ++i) {
                int coefficient = coefficients[i];

                for (int j = 0; j < otherLength; ++j) {
                    int target = i + j;
                    product[target] = field.add(product[target], field.multiply(coefficient, otherCoefficients[j]));
                }
            }

            return new PairHolder(field, product);
        } else {
            return field.zero;
        }
    }

    public AtomicFile cacheFile(String userHash) {
        return new AtomicFile(new File((File) this.primary, userHash.concat(".json")));
    }

    /**
     * Keeps at most 8 cache files. Files are deleted in FileComparator(20) order, and the current
     * user's file is always skipped.
     */
    public void pruneOldCache(String userHash) {
        ExtensionFilter filter = new ExtensionFilter(0);
        File[] files = ((File) this.primary).listFiles(filter);
        if (files != null && files.length > 8) {
            Arrays.sort(files, new FileComparator(20));
            int remaining = files.length;
            for (File file : files) {
                if (remaining <= 8) {
                    return;
                }

                if (!file.getName().equals(userHash.concat(".json"))) {
                    new AtomicFile(file).delete();
                    remaining--;
                }
            }
        }
    }

    /**
     * Load, save and update are synchronized on this instance, so they do not interleave within
     * the process. With no derivable identity there is no cache.
     */
    public synchronized DirectoryPage loadDirectoryPage(String accessToken, String botId) {
        String userHash = null;
        try {
            userHash = UserIdentity.create(accessToken, botId).userHash;
        } catch (ProtocolException ignored) {
        }

        if (userHash == null) {
            return null;
        }

        AtomicFile file = this.cacheFile(userHash);
        try {
            byte[] data;
            try (FileInputStream input = file.openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reading stops past 1 MiB and the file is treated as corrupt.
                    // saveDirectoryPage never writes more than this limit.
                    if (output.size() + read > 1048576) {
                        throw new JSONException("Directory cache exceeds its size limit");
                    }
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            }

            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (root.getInt("version") != 1) {
                throw new JSONException("Directory cache version changed");
            }
            return DirectoryPage.fromJson(root.getJSONObject("page"));
        } catch (IOException e) {
            return null;
        } catch (JSONException | ProtocolException e) {
            file.delete();
            return null;
        }
    }

    public synchronized void saveDirectoryPage(String accessToken, String botId, DirectoryPage page) {
        FileOutputStream stream = null;
        String userHash = null;
        try {
            userHash = UserIdentity.create(accessToken, botId).userHash;
        } catch (ProtocolException ignored) {
        }

        // Pages over 1000 items are not cached. JSON errors skip caching silently.
        if (userHash != null && page.items.size() <= 1000) {
            try {
                JSONArray items = new JSONArray();
                for (DirectoryEntry entry : (List<DirectoryEntry>) page.items) {
                    items.put(entry.toJson());
                }

                JSONObject pageJson = new JSONObject().put("items", items).put("initials", new JSONArray(page.initials));
                Object nextCursor = page.nextCursor;
                JSONObject pageData = pageJson.put("next_cursor", nextCursor == null ? JSONObject.NULL : nextCursor)
                        .put("has_more", page.hasMore);
                byte[] bytes = new JSONObject().put("version", 1).put("saved_at", System.currentTimeMillis())
                        .put("page", pageData).toString().getBytes(StandardCharsets.UTF_8);
                File directory = (File) this.primary;
                // The directory is created on first save. If it cannot be created, or the data
                // exceeds 1 MiB, nothing is written.
                if (bytes.length > 1048576 || !directory.isDirectory() && !directory.mkdirs()) {
                    return;
                }

                AtomicFile file = this.cacheFile(userHash);
                try {
                    // AtomicFile replaces the old file only in finishWrite; failWrite discards the
                    // partial write and leaves the previous file in place. Pruning runs only after
                    // a successful write.
                    stream = file.startWrite();
                    stream.write(bytes);
                    file.finishWrite(stream);
                    this.pruneOldCache(userHash);
                } catch (IOException e) {
                    if (stream != null) {
                        file.failWrite(stream);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Does nothing when no page is cached. Only the first entry with the same contact id is
     * replaced or removed. When no entry matches, the loop ends without saving.
     */
    public synchronized void applyDirectoryUpdate(String accessToken, String botId, DirectoryUpdate update) {
        DirectoryPage page = this.loadDirectoryPage(accessToken, botId);
        if (page == null) {
            return;
        }

        List items = page.items;
        ArrayList list = new ArrayList<>(items);
        int index = 0;
        while (index < list.size()) {
            if (!update.contact.id.equals(((DirectoryEntry) list.get(index)).contact.id)) {
                index++;
                continue;
            }

            // only the first entry for the contact is replaced or removed
            if (update.isPresent()) {
                String entryId = update.entryId;
                Boolean marked = update.marked;
                ContactRef contact = update.contact;
                ContactStatus status = update.status;
                String displayName = update.displayName;
                String avatarUrl = update.avatarUrl;
                String remark = update.remark;
                list.set(index, new DirectoryEntry(entryId, contact, status, displayName, avatarUrl, remark, marked));
            } else {
                list.remove(index);
            }

            Collections.sort(list, new FileComparator(19));
            List initials;
            // When more pages remain, the earlier initials are kept and the new ones added. For a
            // complete page the initials are rebuilt from the remaining entries, so an initial
            // whose last entry was removed disappears.
            if (page.hasMore) {
                initials = new ArrayList<>(page.initials);
            } else {
                initials = new ArrayList<>();
            }

            for (DirectoryEntry entry : (ArrayList<DirectoryEntry>) list) {
                if (!initials.contains(entry.initial)) {
                    initials.add(entry.initial);
                }
            }

            Collections.sort(initials, new FileComparator(18));
            // An emptied first page that still has more pages deletes the cache instead of saving
            // an empty page.
            if (list.isEmpty() && page.hasMore) {
                String userHash = null;
                try {
                    userHash = UserIdentity.create(accessToken, botId).userHash;
                } catch (ProtocolException ignored) {
                }

                if (userHash != null) {
                    this.cacheFile(userHash).delete();
                }
            } else {
                String nextCursor = page.nextCursor;
                boolean hasMore = page.hasMore;
                this.saveDirectoryPage(accessToken, botId, new DirectoryPage(list, initials, nextCursor, hasMore));
            }

            return;
        }
    }

    /**
     * The parent manager is notified first with onlyRecursive true, then the local listeners.
     * CopyOnWriteArrayList lets listeners change during iteration, and getClass only forces a
     * NullPointerException on null.
     */
    public void dispatchFragmentCreated(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentCreated(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    /**
     * Returns true only when the stored draft changed. False means JSON encoding failed, no key
     * could be made, or the stored JSON is identical. A missing entry compares as "".
     */
    public boolean saveDraft(PairHolder draft, String accessToken, String botId,
            int conversationType, String conversationId) {
        String json;
        try {
            json = draft.toJson();
        } catch (JSONException ignored) {
            return false;
        }
        String key = draftKey(conversationType, accessToken, botId, conversationId);
        if (key == null) {
            return false;
        }
        ConcurrentHashMap<String, String> items = (ConcurrentHashMap<String, String>) this.primary;
        String current = items.get(key);
        if ((current == null ? "" : current).equals(json)) {
            return false;
        }
        // Empty text removes the entry instead of storing it. The in-memory map changes first, and
        // the preference write is applied asynchronously.
        boolean empty = ((String) draft.primary).isEmpty();
        SharedPreferences preferences = (SharedPreferences) this.secondary;
        if (empty) {
            items.remove(key);
            if (preferences != null) {
                preferences.edit().remove(key).apply();
            }
        } else {
            items.put(key, json);
            if (preferences != null) {
                preferences.edit().putString(key, json).apply();
            }
        }
        return true;
    }

    public void dispatchFragmentActivityCreated(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentActivityCreated(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    /**
     * Null until the span callback above has added a span.
     */
    @Override
    public Object getResult() {
        return (androidx.emoji2.text.x_2) this.primary;
    }

    /**
     * Both outcomes run on one serial executor, so they keep submission order. Status 0 carries
     * the result value.
     */
    public void submitTask(StatusResult result) {
        int status = result.status;
        SerialExecutor executor = (SerialExecutor) this.secondary;
        TransitionSession session = (TransitionSession) this.primary;
        if (status == 0) {
            executor.execute(new ResultRunnable(session, 3, result.value));
        } else {
            executor.execute(new RefreshTask(session, status));
        }
    }

    @Override
    public void onFailure(ProtocolException error) {
        ((SessionTask) this.primary).onFailure(error);
    }

    /**
     * Kind 7 rethrows the failure as an IllegalStateException; other kinds pass it to the future.
     */
    @Override
    public void onFailure(Throwable error) {
        switch (this.kind) {
            case 7:
                throw new IllegalStateException("SurfaceReleaseFuture did not complete nicely.", error);
            default:
                ((FutureCompleter) this.primary).setException(error);
        }
    }

    public void dispatchFragmentDestroyed(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentDestroyed(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public static PairHolder emptyDraft() {
        return new PairHolder("", Collections.emptyList());
    }

    public static ProtocolException draftError(String message) {
        return new ProtocolException(ErrorCode.INVALID_ARGUMENT, message);
    }

    public void dispatchFragmentViewCreated(androidx.fragment.app.y_2 fragment, View view, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        NullChecks.checkNotNullParameter(view, "v");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentViewCreated(fragment, view, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    /**
     * The key is derived per user, conversation type and conversation. It returns null for an
     * empty conversation id or when the identity or digest cannot be built.
     */
    public static String draftKey(int conversationType, String accessToken,
            String botId, String conversationId) {
        if (conversationId.isEmpty()) {
            return null;
        }
        try {
            UserIdentity identity = UserIdentity.create(accessToken, botId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(identity.userHash.getBytes(StandardCharsets.UTF_8));
            // The zero bytes keep field boundaries distinct, so "ab" + "c" and "a" + "bc" hash
            // differently.
            digest.update((byte) 0);
            digest.update(SdkUtils.conversationTypeName(conversationType).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(conversationId.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = digest.digest();
            // The key is the 21-character prefix plus 64 lowercase hex digits, 85 characters in
            // all. The prefix must match the filter used when loading preferences in the
            // SharedPreferences constructor.
            StringBuilder key = new StringBuilder(bytes.length * 2 + 21);
            key.append("im.sdk.chat-draft.v2.");
            for (byte value : bytes) {
                // The byte is widened with its sign, so the mask keeps only the nibble. For
                // example, byte -89 (0xA7) writes "a" then "7".
                key.append(Character.forDigit((value >>> 4) & 0xf, 16));
                key.append(Character.forDigit(value & 0xf, 16));
            }
            return key.toString();
        } catch (ProtocolException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /**
     * Both polynomials must share one field. A zero operand returns the other instance itself, not
     * a copy. Coefficients are aligned at the low-degree end: {1, 2, 3} + {4, 5} adds 4 to 2 and 5
     * to 3. The constructor strips leading terms that cancel.
     */
    public PairHolder add(PairHolder other) {
        ModularLogTables otherField = (ModularLogTables) other.primary;
        ModularLogTables field = (ModularLogTables) this.primary;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        } else if (this.isZero()) {
            return other;
        } else if (other.isZero()) {
            return this;
        } else {
            int[] larger = (int[]) this.secondary;
            int[] smaller = (int[]) other.secondary;
            if (larger.length <= smaller.length) {
                int[] swap = larger;
                larger = smaller;
                smaller = swap;
            }

            int[] sum = new int[larger.length];
            int lengthDifference = larger.length - smaller.length;
            System.arraycopy(larger, 0, sum, 0, lengthDifference);

            for (int index = lengthDifference; index < larger.length; ++index) {
                sum[index] = field.add(smaller[index - lengthDifference], larger[index]);
            }

            return new PairHolder(field, sum);
        }
    }

    public void dispatchFragmentDetached(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentDetached(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentStopped(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentStopped(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentAttached(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentAttached(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public CancellableRequest startUpload(String baseUrl, SessionTask task, MessageType type, String mediaUri, String coverUri, long maxBytes, CursorRef listener) {
        if (type != MessageType.IMAGE && type != MessageType.VOICE && type != MessageType.VIDEO && type != MessageType.FILE) {
            throw new IllegalArgumentException("Unsupported upload message type");
        }
        if (maxBytes < 1L) {
            throw new IllegalArgumentException("Invalid upload limit");
        }
        CancellableRequest upload = new CancellableRequest(listener);
        // The future is stored before cancelled is read. A request already cancelled by then still
        // has its task interrupted here.
        Future future = upload.future = ((ExecutorService) this.secondary).submit(() -> {
            uploadMedia(baseUrl, task, type, mediaUri, coverUri, maxBytes, upload);
        });
        if (upload.cancelled.get()) {
            future.cancel(true);
        }
        return upload;
    }

    public void uploadMedia(String baseUrl, SessionTask task, MessageType type, String mediaUri,
            String coverUri, long maxBytes, CancellableRequest upload) {
        ErrorCode protocolError = ErrorCode.PROTOCOL_ERROR;
        String typePart = "";
        HttpURLConnection connection = null;
        try {
            MediaSource source = buildMediaPayload(mediaUri, type, maxBytes);
            long size = source.size;
            byte[] cover;
            if (type == MessageType.VIDEO) {
                cover = readMediaBytes(coverUri);
            } else {
                cover = null;
            }
            // The cover is checked again here: it must be 1 byte to 2 MiB or it is dropped.
            // Without a cover the request goes to the upload path with a type part; with a cover
            // it goes to the video path without one.
            if (cover != null && (cover.length < 1 || cover.length > 2097152)) {
                cover = null;
            }
            boolean hasCover = cover != null;

            String boundary = "----MediaUpload" + UUID.randomUUID().toString().replace("-", "");
            StringBuilder builder = new StringBuilder();
            if (!hasCover) {
                typePart = "--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n"
                        + type.apiValue() + "\r\n";
            }
            String header = builder.append(typePart).append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(sanitizeFileName(source.fileName))
                    .append("\"\r\nContent-Type: ")
                    .append(source.mimeType).append("\r\n\r\n")
                    .toString();
            Charset charset = StandardCharsets.UTF_8;
            byte[] headerBytes = header.getBytes(charset);
            byte[] coverHeader;
            if (hasCover) {
                coverHeader = ("\r\n--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"cover\"; filename=\"cover.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes(charset);
            } else {
                coverHeader = new byte[0];
            }
            byte[] trailer = ("\r\n--" + boundary + "--\r\n").getBytes(charset);
            // The length is computed before connecting and counts every part. For example, a
            // 150-byte header, 1000 media bytes, no cover and a 40-byte trailer give 1190.
            long contentLength = headerBytes.length + size + coverHeader.length;
            contentLength += hasCover ? cover.length : 0L;
            contentLength += trailer.length;

            connection = (HttpURLConnection) new URL(baseUrl
                    + (hasCover ? "/app/sdk/media/video" : "/app/sdk/media/upload")).openConnection();
            if (!upload.attachConnection(connection)) {
                return;
            }
            // A redirect is returned as its own response instead of being followed, and codes
            // below 400 then read the normal input stream.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + (String) task.accessToken);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(contentLength);

            // The connection uses fixed-length streaming, so exactly contentLength bytes must be
            // written. Reading more than size fails as soon as it happens, and reading fewer fails
            // after the loop. A zero-byte FILE never reaches the progress division: an empty
            // stream skips the loop, and any byte read makes written exceed size first.
            try (InputStream input = source.openStream();
                 OutputStream output = connection.getOutputStream()) {
                output.write(headerBytes);
                byte[] buffer = new byte[32768];
                // Progress counts the media and cover bytes and is capped at 99 until the server
                // reply is checked. For example, with size 900 and a 100-byte cover, 450 bytes
                // written reports 45.
                long progressTotal = (hasCover ? cover.length : 0L) + size;
                int lastProgress = -1;
                long written = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (upload.isCancelled()) {
                        return;
                    }
                    written += read;
                    if (written > size) {
                        throw new IOException("Media changed during upload");
                    }
                    output.write(buffer, 0, read);
                    int progress = (int) Math.min(99L, 100L * written / progressTotal);
                    if (progress != lastProgress) {
                        upload.reportProgress(progress);
                    }
                    lastProgress = progress;
                }
                if (written != size) {
                    throw new IOException("Media size changed during upload");
                }
                if (hasCover) {
                    output.write(coverHeader);
                    output.write(cover);
                    int progress = (int) Math.min(99L, (written + cover.length) * 100L / progressTotal);
                    if (progress != lastProgress) {
                        upload.reportProgress(progress);
                    }
                }
                output.write(trailer);
            }

            int responseCode = connection.getResponseCode();
            InputStream responseStream;
            if (responseCode < 400) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
            }
            if (responseStream == null) {
                throw new ProtocolException(protocolError, "Media upload returned an empty response");
            }
            String body;
            try (InputStream response = responseStream) {
                body = readUploadResponse(response);
            }
            Object data = android.support.v4.media.session.b_2.M(responseCode, body, "media upload");
            if (!(data instanceof JSONObject)) {
                throw new ProtocolException(protocolError, "Media upload data must be an object");
            }
            MediaAttachment media = MediaAttachment.fromJson(CompatHelper.readObject((JSONObject) data, "media"));
            // The server must return metadata matching the requested type; anything else fails the
            // upload before it is reported complete.
            if (type == MessageType.IMAGE && !media.isImage()
                    || type == MessageType.VOICE && !media.isVoice()
                    || type == MessageType.VIDEO && !media.isVideo()
                    || type == MessageType.FILE && !media.isFile()) {
                throw new ProtocolException(protocolError, "Media upload returned metadata for a different message type");
            }
            upload.reportProgress(100);
            upload.complete(media);
        } catch (ProtocolException e) {
            upload.fail(e);
        } catch (JSONException e) {
            upload.fail(new ProtocolException(protocolError, "Media upload returned invalid JSON", e));
        } catch (IOException | SecurityException e) {
            upload.fail(new ProtocolException(ErrorCode.NETWORK_ERROR, "Media upload failed", e));
        } catch (RuntimeException e) {
            upload.fail(new ProtocolException(protocolError, "Media upload response could not be processed", e));
        } finally {
            if (connection != null) {
                connection.disconnect();
                upload.detachConnection(connection);
            }
        }
    }

    public void dispatchFragmentViewDestroyed(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        T_2 manager = (T_2) this.primary;
        androidx.fragment.app.B_2 host = manager.x.f;
        androidx.fragment.app.y_2 parent = manager.z;
        if (parent != null) {
            parent.o().p.dispatchFragmentViewDestroyed(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentStarted(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentStarted(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentResumed(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        T_2 manager = (T_2) this.primary;
        androidx.fragment.app.B_2 host = manager.x.f;
        androidx.fragment.app.y_2 parent = manager.z;
        if (parent != null) {
            parent.o().p.dispatchFragmentResumed(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentPaused(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentPaused(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    public void dispatchFragmentPreStarted(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentPreStarted(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    /**
     * Unlike the other dispatches, a non-recursive call here schedules deferred work on the
     * registry's target.
     */
    public void dispatchFragmentPreSaveState(androidx.fragment.app.y_2 fragment, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentPreSaveState(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                ListenerRegistry registry = holder.a;
                registry.getClass();
                int flag = PopoNavigationActivity.DEFAULT_FLAG;
                ((PopoNavigationActivity) registry.target).scheduleDeferred();
            }
        }
    }

    public void dispatchFragmentSaveInstanceState(androidx.fragment.app.y_2 fragment, Bundle state, boolean onlyRecursive) {
        NullChecks.checkNotNullParameter(fragment, "f");
        androidx.fragment.app.y_2 parent = ((T_2) this.primary).z;
        if (parent != null) {
            parent.o().p.dispatchFragmentSaveInstanceState(fragment, state, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();

        while (iterator.hasNext()) {
            androidx.fragment.app.F_2 holder = (androidx.fragment.app.F_2) iterator.next();
            if (onlyRecursive) {
                holder.getClass();
            } else {
                holder.a.getClass();
            }
        }
    }

    /**
     * This writes exactly two top-level keys, which parseDraft requires. A null user id is written
     * as JSON null.
     */
    public String toJson() throws JSONException {
        JSONArray mentions = new JSONArray();
        for (DraftMention item : (List<DraftMention>) this.secondary) {
            mentions.put(new JSONObject()
                    .put("start", item.start)
                    .put("end", item.end)
                    .put("type", item.all ? "all" : "user")
                    .put("user_id", item.userId == null
                            ? JSONObject.NULL
                            : item.userId)
                    .put("display_name", item.displayName));
        }
        return new JSONObject()
                .put("text", (String) this.primary)
                .put("mentions", mentions)
                .toString();
    }

    /**
     * Reads only content and file URIs, up to 2 MiB. Empty input, an oversized file or any read or
     * permission error all return null, so callers cannot tell these cases apart.
     */
    public byte[] readMediaBytes(String reference) {
        if (reference == null || reference.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(reference);
        String scheme = uri.getScheme();
        if (!"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)) {
            return null;
        }
        try (InputStream input = ((ContentResolver) this.primary).openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            int total = 0;

            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 2 * 1024 * 1024) return null;
                output.write(buffer, 0, read);
            }

            return total == 0 ? null : output.toByteArray();
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * A size that is unknown, or comes from any other scheme, stays −1 and is always rejected.
     * FILE allows 0 bytes, while other types need at least 1. A missing file reports length 0.
     */
    public MediaSource buildMediaPayload(String uri, MessageType type, long maxBytes) throws ProtocolException {
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        String name = type == MessageType.VOICE ? "voice.m4a"
                : type == MessageType.VIDEO ? "video.mp4"
                : type == MessageType.FILE ? "file.bin" : "image";
        String mimeType = null;
        long size = -1;
        File file = null;
        if ("content".equalsIgnoreCase(scheme)) {
            String[] columns = {
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE
            };
            try (Cursor cursor = ((ContentResolver) this.primary).query(parsed, columns, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            }
            mimeType = ((ContentResolver) this.primary).getType(parsed);
        } else if ("file".equalsIgnoreCase(scheme)) {
            try {
                file = new File(URI.create(uri));
            } catch (IllegalArgumentException exception) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Media file URI is invalid", exception, 0);
            }
            name = file.getName();
            size = file.length();
            mimeType = URLConnection.guessContentTypeFromName(name);
        }
        long minimumBytes = type == MessageType.FILE ? 0 : 1;
        if (size < minimumBytes || size > maxBytes) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Media file size is invalid");
        }
        // IMAGE falls back to application/octet-stream when no type is known.
        if (mimeType == null) {
            mimeType = type == MessageType.VOICE ? "audio/mp4"
                    : type == MessageType.VIDEO ? "video/mp4" : "application/octet-stream";
        }
        String defaultFileName = type == MessageType.VOICE ? "voice.m4a"
                : type == MessageType.VIDEO ? "video.mp4"
                : type == MessageType.FILE ? "file.bin" : "image";
        if (name == null || name.trim().isEmpty()) {
            name = defaultFileName;
        }
        return new MediaSource(this, parsed, file, name, mimeType, size);
    }

    /**
     * Quotes, CR and LF would end the quoted filename or start a new header line; a"b\r\n.jpg
     * becomes a_b__.jpg.
     */
    public static String sanitizeFileName(String value) {
        return value.replace('"', '_').replace('\r', '_').replace('\n', '_');
    }

    /**
     * A null primary reports UNKNOWN here and in the other state getters, but getTimestamp throws
     * instead.
     */
    @Override
    public SyncState getSyncState() {
        CaptureMetadata metadata = (CaptureMetadata) this.primary;
        return metadata != null ? metadata.getSyncState() : SyncState.UNKNOWN;
    }

    @Override
    public long getTimestamp() {
        CaptureMetadata metadata = (CaptureMetadata) this.primary;
        if (metadata == null) throw new IllegalStateException("No timestamp is available.");

        return metadata.getTimestamp();
    }

    @Override
    public LoadState getLoadState() {
        CaptureMetadata metadata = (CaptureMetadata) this.primary;
        return metadata != null ? metadata.getLoadState() : LoadState.UNKNOWN;
    }

    @Override
    public CaptureResult getCaptureResult() {
        return CaptureResults.none();
    }

    @Override
    public ExposureState getExposureState() {
        CaptureMetadata metadata = (CaptureMetadata) this.primary;
        return metadata != null ? metadata.getExposureState() : ExposureState.UNKNOWN;
    }

    /**
     * A stored draft must have exactly the two keys written by toJson, non-null text and a
     * mentions array of at most 50 objects. The result passes the same checks as createDraft, and
     * malformed JSON maps to the same protocol error.
     */
    public static PairHolder parseDraft(String stored) throws ProtocolException {
        try {
            JSONObject root = new JSONObject(stored);
            if (root.length() != 2) {
                throw CompatHelper.protocolError("Chat draft is invalid");
            }
            String text = CompatHelper.readNullableString(root, "text");
            if (text == null) {
                throw CompatHelper.protocolError("Chat draft text is invalid");
            }
            JSONArray encodedMentions = root.optJSONArray("mentions");
            if (encodedMentions == null || encodedMentions.length() > 50) {
                throw CompatHelper.protocolError("Chat draft mentions are invalid");
            }
            ArrayList<DraftMention> mentions = new ArrayList<>(encodedMentions.length());
            for (int index = 0; index < encodedMentions.length(); index++) {
                Object value = encodedMentions.opt(index);
                if (!(value instanceof JSONObject)) {
                    throw CompatHelper.protocolError("Chat draft mention is invalid");
                }
                mentions.add(DraftMention.fromJson((JSONObject) value));
            }
            return createDraft(text, mentions);
        } catch (JSONException exception) {
            throw CompatHelper.protocolError("Chat draft is invalid");
        }
    }

    /**
     * Text is limited to 65536 UTF-8 bytes, not characters. For example, 22000 three-byte
     * characters make 66000 bytes and are rejected. At most 50 mentions are allowed.
     */
    public static PairHolder createDraft(String text, ArrayList<DraftMention> mentions) throws ProtocolException {
        Objects.requireNonNull(text, "text");
        if (text.getBytes(StandardCharsets.UTF_8).length > 65536 || mentions.size() > 50) {
            throw draftError("Chat draft is too large");
        }

        HashSet<String> recipients = new HashSet<>();
        int previousEnd = 0;
        boolean hasAll = false;
        for (DraftMention mention : mentions) {
            Objects.requireNonNull(mention, "mention");
            // Mentions must be in order and must not overlap. Each range must read exactly "@"
            // plus its display name, so empty text can never carry a mention.
            if (mention.start < previousEnd || mention.end > text.length()
                    || !text.substring(mention.start, mention.end).equals("@" + mention.displayName)) {
                throw draftError("Chat draft mention range is invalid");
            }
            previousEnd = mention.end;
            // An all-members mention must be the only mention. User ids must be unique, and
            // HashSet.add returning false marks a duplicate.
            if (mention.all) {
                if (hasAll || !recipients.isEmpty() || mentions.size() != 1) {
                    throw draftError("@everyone cannot be mixed with user mentions");
                }
                hasAll = true;
            } else if (hasAll || !recipients.add(mention.userId)) {
                throw draftError("Chat draft mention recipient is duplicated");
            }
        }

        // Empty text yields a new empty draft from emptyDraft.
        return text.isEmpty() ? emptyDraft() : new PairHolder(text, mentions);
    }

    /**
     * Moves one unit away from the eraser point on each axis; an equal coordinate moves up. (5, 5)
     * with the eraser at (10, 3) becomes (4, 6).
     */
    public static ScanPoint nudgePoint(ScanPoint point, float eraserX, float eraserY) {
        return new ScanPoint(
                point.x < eraserX ? point.x - 1.0F : point.x + 1.0F,
                point.y < eraserY ? point.y - 1.0F : point.y + 1.0F);
    }

    /**
     * Returns the point 1/(step + 1) of the way from `from` to `to`. Step 0 gives `to`, and step 4
     * from (0, 0) to (10, 20) gives (2, 4).
     */
    public static ScanPoint interpolatePoint(ScanPoint from, ScanPoint to, int step) {
        float division = step + 1;
        return new ScanPoint(
                from.x + (to.x - from.x) / division,
                from.y + (to.y - from.y) / division);
    }

    /**
     * Responses over 1 MiB fail before being fully buffered. The body is decoded as UTF-8.
     */
    public static String readUploadResponse(InputStream stream) throws IOException, ProtocolException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        int length;
        while ((length = stream.read(chunk)) != -1) {
            total += length;
            if (total > 1048576) {
                throw new ProtocolException(ErrorCode.PROTOCOL_ERROR, "Media upload response is too large");
            }
            buffer.write(chunk, 0, length);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public PairHolder subtract(PairHolder other) {
        ModularLogTables otherField = (ModularLogTables) other.primary;
        if (!((ModularLogTables) this.primary).equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        int[] coefficients = (int[]) other.secondary;
        int length = coefficients.length;
        int[] negated = new int[length];
        int index = 0;
        while (true) {
            ModularLogTables field = (ModularLogTables) other.primary;
            if (index >= length) {
                return this.add(new PairHolder(field, negated));
            }
            int coefficient = coefficients[index];
            field.getClass();
            // negate the coefficient modulo 929
            negated[index] = (929 - coefficient) % 929;
            index++;
        }
    }

    /**
     * The avatar must be a regular file of 1 byte to 100 MiB. The content length is fixed from the
     * file length before streaming.
     */
    @Override
    public Object run() throws ApiException {
        File file = (File) this.primary;
        if (!file.isFile() || file.length() < 1L || file.length() > 104857600L) {
            throw new ApiException(0, 0, "\u5934\u50cf\u56fe\u7247\u65e0\u6548");
        }
        HostApiClient client = (HostApiClient) this.secondary;
        client.getClass();
        String boundary = "----HostAvatar" + Long.toHexString(System.nanoTime());
        HttpURLConnection connection = null;
        JSONObject data;
        try {
            try {
                connection = client.openConnection("POST", "/app/auth/avatar");
                String header = "--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
                Charset charset = StandardCharsets.UTF_8;
                byte[] headerBytes = header.getBytes(charset);
                byte[] trailer = ("\r\n--" + boundary + "--\r\n").getBytes(charset);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Accept", "application/json");
                connection.setFixedLengthStreamingMode(headerBytes.length + file.length() + trailer.length);
                try (OutputStream output = connection.getOutputStream();
                     InputStream input = new FileInputStream(file)) {
                    output.write(headerBytes);
                    byte[] buffer = new byte[8192];
                    long total = 0L;
                    int read;
                    // The size is checked again while reading, so a file that grows past the limit
                    // stops the upload.
                    while ((read = input.read(buffer)) >= 0) {
                        total += (long) read;
                        if (total > 104857600L) {
                            throw new ApiException(0, 0, "\u5934\u50cf\u56fe\u7247\u8fc7\u5927");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.write(trailer);
                }
                int responseCode = connection.getResponseCode();
                client.recordResponse(connection);
                String body = HostApiClient.readBody(responseCode >= 200 && responseCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                // Only 2xx responses are parsed. The body's code must be 0, and a missing code
                // reads as −1 and fails. A missing data object becomes an empty one.
                if (responseCode < 200 || responseCode >= 300) {
                    throw HostApiClient.httpError(responseCode, body);
                }
                JSONObject root = new JSONObject(body);
                int code = root.optInt("code", -1);
                if (code != 0) {
                    throw new ApiException(code, responseCode, root.optString("msg", "\u8bf7\u6c42\u5931\u8d25"));
                }
                JSONObject payload = root.optJSONObject("data");
                data = payload == null ? new JSONObject() : payload;
            } catch (JSONException e) {
                throw new ApiException(200, e, "\u54cd\u5e94\u683c\u5f0f\u65e0\u6548");
            } catch (IOException e) {
                throw new ApiException(0, e, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
            }
        } catch (Throwable e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
        connection.disconnect();
        User user = HostApiClient.parseUser(data.optJSONObject("user"));
        Session session = client.currentSession();
        // The current app name is kept, or "IM" is used when there is no session.
        client.saveSession(new Session(user, session == null ? "IM" : session.appName));
        return user;
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder;
        switch (this.kind) {
            case 16:
                return "Bounds{lower=" + (Insets) this.primary + " upper=" + (Insets) this.secondary + "}";
            // Each line prints the slot index, then the page's rowNumber and value; an empty slot
            // prints blanks. An error from close is attached to a pending failure instead of
            // replacing it.
            case 17: {
                Formatter formatter = new Formatter();
                Throwable failure = null;

                String result;
                try {
                    int row = 0;
                    Broker[] data = (Broker[]) this.secondary;
                    int length = data.length;

                    for (int index = 0; index < length; ++index) {
                        Broker page = data[index];
                        if (page == null) {
                            formatter.format("%3d:    |   %n", row);
                            ++row;
                        } else {
                            formatter.format("%3d: %3d|%3d%n", row, page.rowNumber, page.value);
                            ++row;
                        }
                    }

                    result = formatter.toString();
                } catch (Throwable error) {
                    failure = error;
                    throw error;
                } finally {
                    if (failure != null) {
                        try {
                            formatter.close();
                        } catch (Throwable closeError) {
                            failure.addSuppressed(closeError);
                        }
                    } else {
                        formatter.close();
                    }
                }

                return result;
            }
            // Terms are listed from the highest degree down. Zero terms are skipped, and a
            // coefficient of 1 is omitted except on the constant. {3, 0, 1, 5} prints "3x^3 + x +
            // 5", and the zero polynomial prints an empty string.
            case 18:
                resultBuilder = new StringBuilder(this.degree() * 8);

                for (int degree = this.degree(); degree >= 0; --degree) {
                    int coefficient = this.getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            resultBuilder.append(" - ");
                            coefficient = -coefficient;
                        } else if (resultBuilder.length() > 0) {
                            resultBuilder.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            resultBuilder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                resultBuilder.append('x');
                            } else {
                                resultBuilder.append("x^");
                                resultBuilder.append(degree);
                            }
                        }
                    }
                }

                return resultBuilder.toString();
            default:
                return super.toString();
        }
    }
}
