// Library-only parts of app.chat.RealtimeProtocol (androidx.core EdgeEffectCompat/PathParser/WindowInsetsCompat.Type, tracing, app-context lookups, poolingcontainer, Guava Preconditions/LongMath/Longs/Futures/AbstractFuture, zxing RSSUtils, media3 DataSourceUtil/WavHeaderReader, FragmentContainer abstracts),
// moved out of the build: the real androidx.core / androidx.tracing / androidx.customview-poolingcontainer / Guava / zxing core / media3 jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 7-7: imports used only by the library members
import app.chat2.Helpers;

// first-commit lines 13-13: imports used only by the library members
import app.collection.ListSearch;

// first-commit lines 15-21: imports used only by the library members
import app.datasource.ContentException;
import app.datasource.DataAccessException;
import app.datasource.DataSource;
import app.datasource.GroupSession;
import app.datasource.LimitException;
import app.datasource.MessageRef;
import app.datasource.ReadException;

// first-commit lines 23-29: imports used only by the library members
import app.dispatch.MessageMenuHandler;
import app.extractor.ExtractorInput;
import app.future.FutureState;
import app.future.Listener;
import app.future.Waiter;
import app.graphics.PathNode;
import app.group.GroupMemberAction;

// first-commit lines 31-34: imports used only by the library members
import app.lang.NullChecks;
import app.media.MimeTypes;
import app.media.ParserException;
import app.sequence.TreeIterator;

// first-commit lines 36-38: imports used only by the library members
import app.tag.ViewTag;
import app.trace.TraceApi29;
import app.util.ContextApi30;

// first-commit lines 40-44: imports used only by the library members
import app.util.Strings;
import app.view.ViewTreeWalker;
import app.wav.WavChunkHeader;
import app.widget.EdgeEffectApi31;
import app.widget.EdgeEffectLegacy;

// first-commit lines 46-48: imports used only by the library members
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

// first-commit lines 50-55: imports used only by the library members
import android.os.Build;
import android.os.Trace;
import android.support.v4.media.session.b_2;
import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;

// first-commit lines 60-60: imports used only by the library members
import com.melnobex.host.R;

// first-commit lines 62-68: imports used only by the library members
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;

// first-commit lines 76-76: imports used only by the library members
import java.util.ArrayList;

// first-commit lines 80-80: imports used only by the library members
import java.util.concurrent.ExecutionException;

// first-commit lines 84-86: imports used only by the library members

import settings.ByteReader;
import settings.Logger;

// first-commit lines 89-92: static fields of the tracing and app-context helpers
    public static volatile SharedState sharedState;
    /**
     * Holds no value until assigned outside the methods shown here; none of the helpers below
     * reads it.
     */
    public static Boolean cachedFlag;
    /**
     * Cached by isTraceEnabled on its first reflective lookup on devices below API 29, so the
     * field is read only once.
     */
    public static long traceTagApp;
    /**
     * Stays null until the reflective lookup succeeds, so a lookup that failed is tried again on
     * the next call to isTraceEnabled. Non-null means both this method and traceTagApp are ready
     * to use.
     */
    public static Method isTagEnabledMethod;

// first-commit lines 714-764: EdgeEffectCompat getDistance/onPull, Trace.isEnabled (androidx.core / androidx.tracing)
    public static float getEdgeDistance(EdgeEffect effect) {
        // Below API 31 there is no distance to query, so a stretched edge always reports 0.
        if (Build.VERSION.SDK_INT >= 31) return EdgeEffectApi31.getDistance(effect);
        return 0f;
    }

    public static float onEdgePull(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) return EdgeEffectApi31.onPull(effect, deltaDistance, displacement);
        // Below API 31 the pull is applied with the legacy call, and the whole deltaDistance is
        // reported back as consumed.
        EdgeEffectLegacy.onPull(effect, deltaDistance, displacement);
        return deltaDistance;
    }

    public static boolean isTraceEnabled() {
        boolean ok = false;
        // From API 29 a direct call exists. Older releases need the reflective path below.
        if (Build.VERSION.SDK_INT >= 29) {
            return TraceApi29.isEnabled();
        }
        try {
            if (isTagEnabledMethod == null) {
                // The tag is read before the method is looked up. If getMethod then throws, the
                // method field stays null and both lookups run again next time.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            ok = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled itself is rethrown, unwrapped if it is
            // unchecked. Failures to find or reach the method are only logged, and the method
            // reports tracing as off.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }
        return ok;
    }


// first-commit lines 776-839: findApplication, getApplicationContextCompat, beginTraceSection, initViewTags (poolingcontainer)
    public static Application findApplication(Context context) {
        // The search starts from the application context, not from the given one. For an activity
        // it therefore checks the application object first, without walking the activity's own
        // wrappers.
        context = getApplicationContextCompat(context);
        while (context instanceof ContextWrapper) {
            if (context instanceof Application) return (Application) context;
            ContextWrapper wrapper = (ContextWrapper) context;
            Context base = wrapper.getBaseContext();
            // From API 30 each step down the chain keeps the wrapper's attribution tag by
            // rebuilding the base context with that tag.
            if (Build.VERSION.SDK_INT >= 30) {
                String tag = ContextApi30.getAttributionTag(wrapper);
                if (tag != null) {
                    base = ContextApi30.getAttributionContext(base, tag);
                }
            }
            context = base;
        }
        // Reached when the chain ends in a context that is not a ContextWrapper before any
        // Application is found.
        return null;
    }

    public static Context getApplicationContextCompat(Context context) {
        // getApplicationContext drops the caller's attribution tag. On API 30+ the tag is put back
        // so attribution carries over.
        Context out = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 30) {
            String tag = ContextApi30.getAttributionTag(context);
            if (tag != null) {
                return ContextApi30.getAttributionContext(out, tag);
            }
        }
        return out;
    }

    /**
     * For example, a 200-character name is cut to its first 127 characters. A shorter name passes
     * through unchanged.
     */
    public static void beginTraceSection(String sectionName) {
        // Section names are limited to 127 characters.
        android.os.Trace.beginSection(sectionName.length() > 127
                ? sectionName.substring(0, 127) : sectionName);
    }

    /**
     * Walks the view and every view the TreeIterator yields from it. Each view without a ViewTag
     * under R.id.initialized_by_compose gets an empty one, so a later call finds the tag already
     * there.
     */
    public static final void initViewTags(View view) {
        NullChecks.checkNotNullParameter(view, "<this>");
        TreeIterator iterator = new TreeIterator();
        ViewTreeWalker walker = new ViewTreeWalker(view, iterator);
        walker.iterator = iterator;
        iterator.walker = walker;
        while (iterator.hasNext()) {
            View view2 = (View) iterator.next();
            ViewTag result = (ViewTag) view2.getTag(R.id.initialized_by_compose);
            if (result == null) {
                result = new ViewTag();
                view2.setTag(R.id.initialized_by_compose, result);
            }
            ArrayList items = result.items;
            int lastIndex = ListSearch.lastIndex(items);
            if (-1 < lastIndex) {
                items.get(lastIndex).getClass();
                throw new ClassCastException();
            }
        }
    }


// first-commit lines 888-1454: Guava Preconditions/LongMath/Longs/Futures, zxing RSSUtils, media3 DataSourceUtil/WavHeaderReader/Util, androidx.core PathParser, the AbstractFuture.AtomicHelper and FragmentContainer abstract methods

    public static String badIndexMessage(int index, int size, String desc) {
        // Callers reach this only after a range check has failed. So when index is not negative
        // and size is valid, the index must be above size.
        if (index < 0) {
            return b_2.z("%s (%s) must not be negative", desc, index);
        }
        // A negative size is a caller error, reported as IllegalArgumentException rather than an
        // index message.
        if (size < 0) {
            throw new IllegalArgumentException(Strings.withNumber(size, "negative size: "));
        }
        // index > size
        return b_2.z(
                "%s (%s) must not be greater than size (%s)", desc, index, size);
    }

    public static void checkElementIndex(int index, int size) {
        // Element indexes run from 0 to size - 1. For example, with size 3 an index of 3 fails,
        // with the "must be less than size" message.
        if (!(index >= 0 && index < size)) {
            String desc = "index";
            String result;
            if (index >= 0) {
                if (size < 0) {
                    throw new IllegalArgumentException(Strings
                            .withNumber(size, "negative size: "));
                }
                result = b_2.z(
                        "%s (%s) must be less than size (%s)", desc, index, size);
            } else {
                result = b_2.z(
                        "%s (%s) must not be negative", desc, index);
            }
            throw new IndexOutOfBoundsException(result);
        }
    }

    /**
     * The message names the first fault found: a bad start, then a bad end, and only otherwise an
     * end before the start. For example, start 5, end 3, size 10 gives "end index (3) must not be
     * less than start index (5)".
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String result = start >= 0 && start <= size
                    ? end >= 0 && end <= size
                    ? b_2.z("end index (%s) must not be less than start index (%s)", end, start)
                    : badIndexMessage(end, size, "end index")
                    : badIndexMessage(start, size, "start index");
            throw new IndexOutOfBoundsException(result);
        }
    }

    public static void checkPositionIndex(int index, int size) {
        // Position indexes may equal size, one past the last element. So with size 3, index 3
        // passes and 4 throws.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badIndexMessage(index, size, "index"));
        }
    }

    public static void checkArgumentFormat(long actual, String format, boolean condition) {
        // The message is built only when the check fails, so passing calls do no formatting work.
        if (!condition) throw new IllegalArgumentException(b_2.z(format, actual));
    }

    public static float[] copyFloatArray(float[] array, int newLength) {
        // Works like a truncating or padding copy. A longer newLength leaves zeros after the
        // copied values, and a negative one throws IllegalArgumentException.
        if (newLength >= 0) {
            int arrayLength = array.length;
            if (arrayLength < 0) throw new java.lang.ArrayIndexOutOfBoundsException();
            int copyCount = Math.min(newLength, arrayLength);
            float[] copyOfArray = new float[newLength];
            System.arraycopy(array, 0, copyOfArray, 0, copyCount);
            return copyOfArray;
        } else {
            throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * A null source is allowed and ignored. Only IOException from close is swallowed; runtime
     * exceptions still propagate.
     */
    public static void closeQuietly(DataSource dataSource) {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Computes C(n, r) by multiplying the larger factors down and dividing by 1, 2, … as it goes,
     * which keeps the running value smaller. For example, binomial(5, 2) swaps to smaller 2 and
     * larger 3, then gives 5/1 = 5, then 20/2 = 10. The result can overflow int for large
     * arguments.
     */
    public static int binomial(int n, int r) {
        int smaller = n - r;
        int larger = r;
        if (smaller > larger) {
            int swap = smaller;
            smaller = larger;
            larger = swap;
        }
        int value = 1;
        int divisor = 1;
        for (; n > larger; n--) {
            value *= n;
            if (divisor <= smaller) {
                value /= divisor;
                divisor++;
            }
        }
        for (; divisor <= smaller; divisor++) {
            value /= divisor;
        }
        return value;
    }

    /**
     * Ranks a sequence of block sizes among all sequences with the same count and total. For each
     * position except the last, and each smaller size j at that position, it adds how many ways
     * the remaining total can be split over the remaining blocks. It subtracts splits ruled out by
     * switchCount and, when isHorizontal is set, those excluded by the partialLoad bit test.
     */
    public static int countValidSequences(int[] blockSizes, int switchCount, boolean isHorizontal) {
        int maxBlockSize = 0;
        // Despite its name, maxBlockSize starts as the sum of all block sizes and shrinks as each
        // position is consumed.
        for (int blockSize : blockSizes) maxBlockSize += blockSize;
        int selectIdx = blockSizes.length;
        int partialLoad = 0;
        int totalBlocks = 0;
        for (int i = 0; i < selectIdx - 1; i++) {
            int currentPattern = 1 << i;
            partialLoad |= currentPattern;
            int j = 1;
            for (; j < blockSizes[i]; j++) {
                int currentSlice = maxBlockSize - j;
                int currentSelect = selectIdx - i;
                int nodesLeft = currentSelect - 2;
                // This is the count of ways to split currentSlice into the remaining blocks, each
                // at least 1, before any exclusions.
                int futureSequences = binomial(currentSlice - 1, nodesLeft);
                if (isHorizontal && partialLoad == 0
                        && currentSlice - (currentSelect - 1) >= currentSelect - 1) {
                    futureSequences -= binomial(currentSlice - currentSelect, nodesLeft);
                }
                if (currentSelect - 1 > 1) {
                    int newSum = 0;
                    // Removes the splits in which some remaining block would be larger than
                    // switchCount.
                    for (int localSwitch = currentSlice - nodesLeft; localSwitch > switchCount; localSwitch--) {
                        newSum += binomial(currentSlice - localSwitch - 1, currentSelect - 3);
                    }
                    futureSequences -= (selectIdx - 1 - i) * newSum;
                } else if (currentSlice > switchCount) {
                    futureSequences--;
                }
                totalBlocks += futureSequences;
                // The bit for this position is cleared after the first j is counted, so only j = 1
                // sees partialLoad non-zero.
                partialLoad &= ~currentPattern;
            }
            // After the inner loop, j equals the actual size at this position, which is then taken
            // off the remaining total.
            maxBlockSize -= j;
        }
        return totalBlocks;
    }

    public static long gcd(
            long a,
            long b
    ) {
        b_2.k(a, "a");
        b_2.k(b, "b");
        // Zero arguments are handled first because the trailing-zero shifts below would never end
        // on 0.
        if (a == 0) { // 0 % b == 0, so b divides a, but the converse doesn't hold.
            return b; // gcd(0, b) == b; gcd(0, 0) == 0
        }
        if (b == 0) {
            return a; // gcd(a, 0) == a for a != 0
        }
        int aTwos = Long.numberOfTrailingZeros(a);
        a >>= aTwos; // Loop invariant: a == 1 mod 2
        int bTwos = Long.numberOfTrailingZeros(b);
        b >>= bTwos; // Loop invariant: b == 1 mod 2
        while (a != b) { // Loop invariant: a, b == 1 mod 2, gcd == gcd(a,b)
            long delta = a - b; // gcd == gcd(|delta|, min(a, b))
            // Yields delta when it is negative and 0 otherwise. This lets the next two lines set a
            // to |delta| and b to the smaller value without a branch. For example, gcd(12, 18)
            // becomes a = 3 and b = 9 with twos 2 and 1, then a = 6 → 3 with b = 3, and returns 3
            // << 1 = 6.
            long minDeltaOrZero = delta & (delta >> (Long.SIZE - 1));
            // a < b implies a > (a - b) and gcd == gcd(b - a, a).
            // Likewise, a > b implies b > (b - a) and gcd == gcd(a - b, b)
            a = delta - minDeltaOrZero - minDeltaOrZero; // a == |delta|
            b += minDeltaOrZero; // b == min(a, b)
            a >>= Long.numberOfTrailingZeros(a);
            // a, b == 1 mod 2 and gcd == gcd(a, b)
        }
        return a << Math.min(aTwos, bTwos);
    }

    public static long divideRounded(
            long value,
            long divisor,
            RoundingMode mode) {
        // Forces a NullPointerException for a null mode even when the division is exact. A zero
        // divisor throws ArithmeticException on the next line.
        mode.getClass();
        long div = value / divisor;
        long rem = value - (divisor * div); // equals value % divisor
        if (rem == 0) {
            return div;
        }
        // signum is +1 when value and divisor have the same sign and -1 otherwise. So "increment"
        // moves the truncated quotient away from zero.
        int signum = 1 | (int) ((value ^ divisor) >> (Long.SIZE - 1));
        boolean increment;
        switch (mode) {
            case UNNECESSARY:
                if (rem != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // fall through
            case DOWN:
                increment = false;
                break;

            case UP:
                increment = true;
                break;

            case CEILING:
                increment = signum > 0;
                break;

            case FLOOR:
                increment = signum < 0;
                break;

            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                long absRem = Math.abs(rem);
                long cmpRemToHalfDivisor = absRem - (Math.abs(divisor) - absRem);
                // subtracting two nonnegative longs can't overflow
                // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(divisor) / 2).
                if (cmpRemToHalfDivisor == 0) { // exactly on the half mark
                    // For example, 7 / 2 with HALF_EVEN gives div 3 and rem 1, exactly half.
                    // Because 3 is odd it rounds to 4. By contrast, -7 / 2 with FLOOR has signum
                    // -1 and gives -4.
                    increment = (mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (div & 1) != 0));
                } else {
                    increment = cmpRemToHalfDivisor > 0; // closer to the UP value
                }
                break;
            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }

    public static int toChannelCount(String sampleMimeType) {
        int trackType = MimeTypes.getTrackType(sampleMimeType);
        // Every track type passes through unchanged except 4, which is reported as 2.
        return trackType == 4 ? 2 : trackType;
    }

    public static int typeIndex(int type) {
        // Maps each single-bit flag from 1 to 256 to its bit position, 0 to 8. Any other value,
        // including a combination of bits, throws.
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            default:
                throw new IllegalArgumentException(Strings.withNumber(type,
                        "type needs to be >= FIRST and <= LAST, type="));
        }
    }

    /**
     * Only for futures that are already done, so get() should not block. Interruptions during
     * get() are retried and then restored on the thread, whether get() returns a value or throws.
     */
    public static Object getDone(GroupMemberAction future) throws ExecutionException {
        boolean interrupted = false;
        if (!future.isDone()) {
            throw new IllegalStateException(b_2.z("Future was expected to be done: %s", future));
        }
        while (true) {
            Object value;
            try {
                value = future.get();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            } catch (Throwable e) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return value;
        }
    }

    /**
     * An int[] is widened into a new long[]. A long[] is returned as the same array instance, and
     * any other type gives null.
     */
    public static long[] toLongArray(Serializable vector) {
        if (vector instanceof int[]) {
            int[] intArray = (int[]) vector;
            long[] longArray = new long[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                longArray[i] = intArray[i];
            }
            return longArray;
        }
        return vector instanceof long[] ? (long[]) vector : null;
    }

    public static WavChunkHeader findWavChunk(int booleanFlags, ExtractorInput placeObjectFlags,
                                              ByteReader parserTag)
            throws EOFException, InterruptedIOException, ParserException, MessageRef, DataAccessException, ContentException, ReadException, GroupSession, LimitException {
        WavChunkHeader wavChunkHeader = WavChunkHeader.peek(placeObjectFlags, parserTag);
        // Unwanted chunks are skipped until the requested id is found. Running past the end of
        // input surfaces as the exceptions thrown by peek or skipFully.
        while (wavChunkHeader.id != booleanFlags) {
            Helpers.logValue(wavChunkHeader.id, "Ignoring unknown WAV chunk: ", "WavHeaderReader");
            // The 8 bytes cover the chunk header. Odd-sized chunks carry one pad byte, so a size
            // of 5 skips 14 bytes.
            long bytesToSkip = 8 + wavChunkHeader.size;
            if (wavChunkHeader.size % 2 != 0) {
                bytesToSkip += 1;
            }
            // skipFully takes an int, so larger skips are rejected rather than truncated.
            if (bytesToSkip > Integer.MAX_VALUE) {
                throw ParserException.b(
                        "Chunk is too large (~2GB+) to skip; id: " + wavChunkHeader.id);
            }
            placeObjectFlags.skipFully((int) bytesToSkip);
            wavChunkHeader = WavChunkHeader.peek(placeObjectFlags, parserTag);
        }
        return wavChunkHeader;
    }

    public static boolean isWavStream(ExtractorInput placeObjectFlags)
            throws EOFException, InterruptedIOException, MessageRef, DataAccessException, ContentException, ReadException, GroupSession, LimitException {
        ByteReader scratch = new ByteReader(8);
        int riffFormat = WavChunkHeader.peek(placeObjectFlags, scratch).id;
        // "RIFF" or "RF64"
        if (riffFormat != 1380533830 && riffFormat != 1380333108) {
            return false;
        }
        // Peeks the next 4 bytes into the same scratch buffer. The position is reset before
        // reading so readInt starts at those bytes.
        placeObjectFlags.peekFully(scratch.data, 0, 4, false);
        scratch.setPosition(0);
        int waveFormat = scratch.readInt();
        // "WAVE"
        if (waveFormat != 1463899717) {
            Logger.warn("WavHeaderReader", "Unsupported form type: " + waveFormat);
            return false;
        }
        return true;
    }

    public static int hashLong(long x) {
        // Folds the high 32 bits into the low 32 by XOR. For example, (1L << 32) | 1 hashes to 0.
        return (int) (x ^ (x >>> 32));
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    public static long saturatedMultiply(long a, long b) {
        // A combined count above 65 proves that the product fits in a long, so the fast multiply
        // is taken.
        int leadingZeros =
                Long.numberOfLeadingZeros(a)
                        + Long.numberOfLeadingZeros(~a)
                        + Long.numberOfLeadingZeros(b)
                        + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > Long.SIZE + 1) {
            return a * b;
        }
        // Adding the sign bit of a ^ b turns MAX_VALUE into MIN_VALUE when the signs differ, which
        // gives the bound to saturate to. For example, MAX_VALUE * 2 counts 63 leading zeros and
        // returns MAX_VALUE.
        long limit = Long.MAX_VALUE + ((a ^ b) >>> (Long.SIZE - 1));
        if ((leadingZeros < Long.SIZE) | ((b == Long.MIN_VALUE) & (a < 0))) {
            return limit;
        }
        long product = a * b;
        // Borderline cases are checked by dividing back. A wrong quotient means the multiply
        // wrapped.
        if (a != 0 && (product / a != b)) {
            return limit;
        }
        return product;
    }

    /**
     * Two paths can morph only if both are non-null and match node by node in command type and
     * parameter count. The parameter values themselves may differ.
     */
    public static boolean canMorph(PathNode[] from, PathNode[] to) {
        if (from != null && to != null) {
            if (from.length != to.length) {
                return false;
            }
            for (int i = 0; i < from.length; i++) {
                PathNode node = from[i];
                PathNode other = to[i];
                if (node.type != other.type || node.params.length != other.params.length) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static PathNode[] deepCopyNodes(PathNode[] source) {
        PathNode[] copy = new PathNode[source.length];
        for (int i = 0; i < source.length; i++) {
            // Each slot receives a new PathNode built by its copy constructor, so the returned
            // array does not share node objects with the source.
            copy[i] = new PathNode(source[i]);
        }
        return copy;
    }

    // Splits path data at command letters (exponent markers excluded) and parses each command's numbers.
    public static PathNode[] parsePathNodes(String pathData) {
        ArrayList<PathNode> list = new ArrayList<>();
        int end = 1;
        int start = 0;
        for (; end < pathData.length(); end++) {
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // The product test is true exactly for letters from 'A' to 'Z' or from 'a' to 'z'.
                // 'e' and 'E' are left out so exponents stay inside numbers.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e'
                        && c != 'E') {
                    break;
                }
            }
            String segment = pathData.substring(start, end).trim();
            if (!segment.isEmpty()) {
                float[] values;
                if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                    try {
                        // Sized to the segment length, an upper bound on how many numbers it can
                        // hold. It is trimmed to count afterwards.
                        float[] results = new float[segment.length()];
                        int length = segment.length();
                        int startPosition = 1;
                        int count = 0;
                        while (startPosition < length) {
                            int position = startPosition;
                            boolean previousIsExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean nextStartsHere = false;
                            for (; position < segment.length(); position++) {
                                char c = segment.charAt(position);
                                if (c != ' ') {
                                    if (c != 'E' && c != 'e') {
                                        switch (c) {
                                            case ',':
                                                previousIsExponent = false;
                                                endOfNumber = true;
                                                break;
                                            case '-':
                                                // A minus sign that is not at the number's start and
                                                // not after an exponent begins a new number. So
                                                // "3-4" yields 3 and -4.
                                                if (position != startPosition && !previousIsExponent) {
                                                    previousIsExponent = false;
                                                    endOfNumber = true;
                                                    nextStartsHere = true;
                                                    break;
                                                }
                                                previousIsExponent = false;
                                                break;
                                            case '.':
                                                // A second dot also starts a new number, so "1.5.5"
                                                // yields 1.5 and .5.
                                                if (!seenDot) {
                                                    previousIsExponent = false;
                                                    seenDot = true;
                                                    break;
                                                }
                                                previousIsExponent = false;
                                                endOfNumber = true;
                                                nextStartsHere = true;
                                                break;
                                            default:
                                                previousIsExponent = false;
                                                break;
                                        }
                                    } else {
                                        previousIsExponent = true;
                                    }
                                } else {
                                    previousIsExponent = false;
                                    endOfNumber = true;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            if (startPosition < position) {
                                results[count] = Float.parseFloat(segment.substring(startPosition, position));
                                count++;
                            }
                            if (nextStartsHere) {
                                // When the terminating character belongs to the next number, the
                                // scan restarts on it instead of skipping past it.
                                startPosition = position;
                            } else {
                                startPosition = position + 1;
                            }
                        }
                        values = copyFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        // A malformed number is rethrown as a RuntimeException naming the whole
                        // segment.
                        throw new RuntimeException(Strings.concat("error in parsing \"", segment, "\""), e);
                    }
                } else {
                    values = new float[0];
                }
                list.add(new PathNode(segment.charAt(0), values));
            }
            start = end;
        }
        // A one-letter command at the very end is never reached by the loop, so it is added here
        // with no parameters.
        if (end - start == 1 && start < pathData.length()) {
            list.add(new PathNode(pathData.charAt(start), new float[0]));
        }
        return list.toArray(new PathNode[0]);
    }

    /**
     * Declared without bodies, so every concrete subclass must supply these nine operations. None
     * of the static helpers above calls them.
     */
    public abstract void onError(Throwable error);

    public abstract View findView(int id);

    public abstract boolean isActive();

    public abstract void bind(MessageMenuHandler handler);

    public abstract void putNext(Waiter waiter, Waiter next);

    public abstract void putThread(Waiter waiter, Thread thread);

    public abstract boolean casListeners(FutureState future, Listener expected, Listener update);

    public abstract boolean casValue(FutureState future, Object expected, Object update);

    public abstract boolean casWaiters(FutureState future, Waiter expected, Waiter update);
