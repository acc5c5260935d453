// Library-only parts of codec.PairHolder (media3-exoplayer AsynchronousMediaCodecAdapter.Factory, DefaultExtractorsFactory extension loader, EventMessageEncoder; camera-view TextureView surface; camera-core CameraCaptureResult; androidx.core GradientColorInflaterCompat; zxing datamatrix Detector, pdf417 DetectionResultColumn/ModulusPoly; fragment FragmentAnim, FragmentLifecycleCallbacksDispatcher; appcompat ActionModeCallbackWrapperV9; emoji2 EmojiEditTextHelper, span callback; BoundsCompat: kinds 0, 4, 7-18, 22 and their members),
// moved out of the build: the real media3-exoplayer / camera-view / camera-core / androidx.core / zxing core / fragment / appcompat / emoji2 jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 3-4: imports used only by the library members
import android.animation.Animator;
import android.animation.AnimatorSet;

// first-commit lines 7-7: imports used only by the library members
import android.content.Context;

// first-commit lines 10-12: imports used only by the library members
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.MediaCodec;

// first-commit lines 14-17: imports used only by the library members
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;

// first-commit lines 19-26: imports used only by the library members
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.fragment.app.T_2;

// first-commit lines 28-29: imports used only by the library members
import actionmode.ActionModeBase;
import actionmode.ActionModeWrapper;

// first-commit lines 35-41: imports used only by the library members
import bitmap.Mask;
import callback.ActionModeCallbackWrapper;
import camera.CaptureMetadata;
import camera.ContactItem;
import camera.ExposureState;
import camera.LoadState;
import camera.SyncState;

// first-commit lines 44-44: imports used only by the library members
import chat.CaptureResults;

// first-commit lines 64-66: imports used only by the library members
import checks.NullChecks;
import collection.SimpleMap;
import com.melnobex.sdk.ui.PopoNavigationActivity;

// first-commit lines 69-80: imports used only by the library members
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

// first-commit lines 82-94: imports used only by the library members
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

// first-commit lines 96-102: imports used only by the library members
import settings.InflateUtil;
import settings.TraceSection;
import status.StatusResult;
import app.chat.RefreshTask;
import tasks.SerialExecutor;
import ui.ListenerRegistry;
import util.Interpolator;

// first-commit lines 104-106: imports used only by the library members
import viewcompat.ViewAnimator;
import viewcompat.ViewCompatHelper;
import viewcompat.ViewInsetsHelper;

// first-commit lines 109-109: imports used only by the library members
import java.io.DataOutputStream;

// first-commit lines 116-116: imports used only by the library members
import java.lang.reflect.Constructor;

// first-commit lines 128-128: imports used only by the library members
import java.util.Formatter;

// first-commit lines 130-130: imports used only by the library members
import java.util.Iterator;

// first-commit lines 135-135: imports used only by the library members
import java.util.WeakHashMap;

// first-commit lines 137-137: imports used only by the library members
import java.util.concurrent.CopyOnWriteArrayList;

// first-commit lines 140-140: imports used only by the library members
import java.util.concurrent.atomic.AtomicBoolean;

// first-commit lines 155-155: implements line naming the library interfaces AudioPlayer, CaptureMetadata, androidx.emoji2.text.n_2, ValueHolder (now ResultCallback, ApiCall, ResultListener)
        implements AudioPlayer, CaptureMetadata, ResultCallback, androidx.emoji2.text.n_2, ValueHolder,

// first-commit lines 161-167: PairHolder(byte, int)
    /**
     * Both slots stay null; the byte only selects this overload.
     */
    public PairHolder(byte unused, int kind) {
        this.kind = kind;
    }


// first-commit lines 183-192: PairHolder(MultiTypeHandler), kind 4 extension loader
    /**
     * Kind 4; the flag in secondary starts false, meaning the extension has not been found
     * missing.
     */
    public PairHolder(MultiTypeHandler handler) {
        this.kind = 4;
        this.primary = handler;
        this.secondary = new AtomicBoolean(false);
    }


// first-commit lines 205-233: PairHolder(EditText), kind 22 EmojiEditTextHelper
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


// first-commit lines 252-268: PairHolder(Animation), PairHolder(Animator), kind 14 FragmentAnim.AnimationOrAnimator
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


// first-commit lines 281-391: constructors of kinds 10 mask scan, 18 ModulusPoly, 17 DetectionResultColumn, 8 gradient stops, 9 EventMessageEncoder, 0 codec threads, 15 FragmentLifecycleCallbacksDispatcher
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


// first-commit lines 406-422: onResult(), cases 7 (TextureView surface release) and 12 (future completer)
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

// first-commit lines 429-813: getSettings, a() emoji span, evaluate, hasValue, onDestroyActionMode2, getCoefficient, onPrepareActionMode2, degree, countLineTransitions, isZero, isInsideBounds, createCodec, newExtractor, pageIndexOf, findNearestPage, multiplyByScalar, multiply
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


// first-commit lines 1008-1031: dispatchFragmentCreated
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


// first-commit lines 1071-1112: dispatchFragmentActivityCreated, getResult, submitTask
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


// first-commit lines 1118-1149: onFailure(Throwable), dispatchFragmentDestroyed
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


// first-commit lines 1158-1177: dispatchFragmentViewCreated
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


// first-commit lines 1215-1306: add (ModulusPoly), dispatchFragmentDetached, dispatchFragmentStopped, dispatchFragmentAttached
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


// first-commit lines 1486-1629: dispatchFragmentViewDestroyed, Started, Resumed, Paused, PreStarted, PreSaveState, SaveInstanceState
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


// first-commit lines 1751-1785: CameraCaptureResult getters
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


// first-commit lines 1857-1877: nudgePoint, interpolatePoint (datamatrix Detector)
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


// first-commit lines 1896-1920: subtract (ModulusPoly)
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


// first-commit lines 2000-2082: toString() of kinds 16 BoundsCompat, 17, 18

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
