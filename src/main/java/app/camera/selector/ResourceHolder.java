/*
 * Packs many unrelated helpers into one class. The kind chosen at construction decides what
 * primary and secondary hold, and each method casts them to the types it expects, so a method
 * works only on an instance built with the matching constructor. The groups are: use-case attach
 * state keyed by name, an int position table with full-span items, view-holder animation records,
 * child-view bounds search, media-source event forwarding, EGL object creation, camera
 * registration, decoder selection and future callbacks. onResult, onFailure and reset switch on
 * kind themselves, while the other methods assume it.
 */
package app.camera.selector;

import collect.RegularList;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import camera2.CameraFactory;

import gl.SharedGlProvider;

import recycler.FullSpanItem;
import recycler.InfoRecord;

import camera.UseCaseAttachInfo;
import camera.UseCaseSettings;

public final class ResourceHolder implements render.PipelineFactory, media.GlObjectsSource, source.SourceEventListener, codec.DecoderProvider, concurrent.ResultCallback {
    // Selects which of the behaviours held by this class an instance provides.
    public final int kind;
    /**
     * Main slot. Depending on kind it holds a Context, a map, a lock object, a GL provider, an int
     * array, a camera id, a layout callback or a completer.
     */
    public Object primary;
    /**
     * Second slot, paired with primary. createEglContext and getCachedMap also use it as a lazily
     * filled cache and treat null as not yet created.
     */
    public Object secondary;

    /**
     * Stores both objects unchanged and checks nothing. The caller must pass the types that the
     * chosen kind's methods cast to.
     */
    public ResourceHolder(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Leaves both slots null. The table methods treat a null primary as no table yet, and
     * ensureCapacity allocates one on first use.
     */
    public ResourceHolder(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Preallocates the containers each kind needs. Kind 6 gets two sparse arrays (clearAll empties
     * the first), 9 backs the view-holder record methods, 10 the EGL methods, and 18 serves
     * addCameras and getValueSet with primary as the lock. The default HashMap is what
     * getCachedMap snapshots.
     */
    public ResourceHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                this.primary = new SparseIntArray();
                this.secondary = new SparseIntArray();
                return;
            case 9:
                this.primary = new collection.ArrayMapLite(0);
                this.secondary = new collection.LongKeyArray();
                return;
            case 10:
                this.primary = new SharedGlProvider(29);
                return;
            case 16:
                new HashSet();
                return;
            case 18:
                this.primary = new Object();
                this.secondary = new LinkedHashMap();
                new HashSet();
                return;
            case 20:
                this.primary = new androidx.lifecycle.z_2();
                this.secondary = new HashMap();
                return;
            default:
                this.primary = new HashMap();
                return;
        }
    }

    /**
     * Keeps the application context rather than the one passed in. Kind 1 pairs it with pipeline
     * settings for createPipeline; any other kind pairs it with a codec listener for
     * selectDecoder.
     */
    public ResourceHolder(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                settings.PipelineSettings pipelineSettings = new settings.PipelineSettings();
                this.primary = context.getApplicationContext();
                this.secondary = pipelineSettings;
                return;
            }
            default: {
                CodecListener listener = new CodecListener();
                this.primary = context.getApplicationContext();
                this.secondary = listener;
                return;
            }
        }
    }

    /**
     * Kind 21 keys use-case attach state by name in insertion order and keeps the id for the log
     * line in getActiveUseCases. Other kinds look up a device quirk in the registry and wrap the
     * id in a named state.
     */
    public ResourceHolder(String id, int kind) {
        this.kind = kind;
        switch (kind) {
            case 21:
                this.secondary = new LinkedHashMap();
                this.primary = id;
                return;
            default:
                this.primary = (quirk.DeviceQuirk) quirk.QuirkRegistry.INSTANCE.get(quirk.DeviceQuirk.class);
                this.secondary = new state.NamedState(id, false);
                return;
        }
    }

    /**
     * Kind 4 pairs the codec crypto info with a pattern object from the compat helper.
     */
    public ResourceHolder(MediaCodec.CryptoInfo cryptoInfo) {
        this.kind = 4;
        this.primary = cryptoInfo;
        this.secondary = compat.CryptoCompat.createPattern();
    }

    /**
     * Kind 17 stores only the passed activity; secondary stays null.
     */
    public ResourceHolder(PopoVideoPlayerActivity context) {
        this.kind = 17;
        this.primary = context;
    }

    /**
     * Kind 8 pairs the layout callback with one reusable bounds checker whose flags start at 0.
     * findView and isViewFullyInBounds overwrite its fields on every test, so it only ever holds
     * the last test's values.
     */
    public ResourceHolder(recycler.BoundsCallback layoutManager) {
        this.kind = 8;
        this.primary = layoutManager;
        bounds.BoundsCheck helper = new bounds.BoundsCheck();
        helper.flags = 0;
        this.secondary = helper;
    }

    /**
     * Kind 12 stores the slots the other way round: the source holder goes in primary for
     * resolveWindow, and the dispatcher goes in secondary for posting events.
     */
    public ResourceHolder(playback.SourceList eventDispatcher, playback.SourceHolder sourceHolder) {
        this.kind = 12;
        this.secondary = eventDispatcher;
        this.primary = sourceHolder;
    }

    /**
     * Maps the window and period into the joined timeline, then posts an error task to the
     * dispatcher's handler. If resolveWindow returns null because the holder lists no matching
     * period, the event is dropped.
     */
    @Override
    public void notifyLoadError(int window, source.PeriodId mediaPeriodId, source.LoadInfo loadEventInfo, source.LoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Pair windowAndMediaPeriodId = resolveWindow(window, mediaPeriodId);
        if (windowAndMediaPeriodId != null) {
            ((playback.SourceList) this.secondary).handler.post(new source.ErrorEventTask(this, windowAndMediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled, 1));
        }
    }

    /**
     * Adds the session settings of every attached use case to a fresh builder, in insertion order,
     * and logs their names with the camera id held in primary. Detached entries are skipped.
     */
    public camera.SessionSettingsBuilder getActiveUseCases() {
        camera.SessionSettingsBuilder builder = new camera.SessionSettingsBuilder();
        ArrayList addedUseCases = new ArrayList();
        for (Map.Entry<String, UseCaseAttachInfo> entry : ((LinkedHashMap<String, UseCaseAttachInfo>) this.secondary).entrySet()) {
            UseCaseAttachInfo useCaseAttachInfo = entry.getValue();
            if (useCaseAttachInfo.attached) {
                builder.add(useCaseAttachInfo.sessionSettings);
                addedUseCases.add(entry.getKey());
            }
        }
        logging.Logger.debug("UseCaseAttachState", "All use case: " + addedUseCases + " for camera: " + ((String) this.primary));
        return builder;
    }

    /**
     * Returns the session settings of attached use cases as a read-only view over a new list.
     * Later attach changes do not show up in it.
     */
    public Collection getActiveCameras() {
        ArrayList cameras = new ArrayList();
        for (Map.Entry<String, UseCaseAttachInfo> entry : ((LinkedHashMap<String, UseCaseAttachInfo>) this.secondary).entrySet()) {
            if (entry.getValue().attached) {
                cameras.add(entry.getValue().sessionSettings);
            }
        }
        return Collections.unmodifiableCollection(cameras);
    }

    /**
     * Counts how many more images can be acquired: the reader's maximum minus those currently
     * held. The count is read under the reader's lock so acquiredCount is consistent; for example,
     * a maximum of 4 with 3 held gives 1. Must run on the main thread with the reader already set.
     */
    public int getPendingCount() {
        core.Threads.checkMainThread();
        android.support.v4.media.session.b_2.m("The ImageReader is not initialized.", this.primary != null);
        core.SafeImageReader reader = (core.SafeImageReader) this.primary;
        synchronized (reader.lock) {
            return reader.imageReader.getMaxImages() - reader.acquiredCount;
        }
    }

    public void rejectAcquire() {
        core.Threads.checkMainThread();
        android.support.v4.media.session.b_2.m("Too many acquire images. Close image to be able to process next.", getPendingCount() > 0);
        throw null;
    }

    @Override
    public void notifyLoadCompleted(int window, source.PeriodId mediaPeriodId, source.LoadInfo loadEventInfo, source.LoadData mediaLoadData) {
        Pair windowAndMediaPeriodId = resolveWindow(window, mediaPeriodId);
        if (windowAndMediaPeriodId != null) {
            ((playback.SourceList) this.secondary).handler.post(new playback.LoadEventTask(this, windowAndMediaPeriodId, loadEventInfo, mediaLoadData, 0));
        }
    }

    /**
     * Opens length slots at index, shifts later entries toward the end and marks the new slots -1;
     * entries pushed past the end are lost. An index at or beyond the table is ignored. Example:
     * table of 11, index 3, length 2: ensureCapacity(5) does not grow it, entries 3..8 move to
     * 5..10, the old 9 and 10 are dropped, and 3 and 4 become -1.
     */
    public void insertGap(int index, int length) {
        int[] data = (int[]) this.primary;
        if (data == null || index >= data.length) {
            return;
        }
        int last = index + length;
        ensureCapacity(last);
        int[] grown = (int[]) this.primary;
        System.arraycopy(grown, index, grown, last, (grown.length - index) - length);
        Arrays.fill((int[]) this.primary, index, last, -1);
        // Full-span items at or after index move up by length so they keep pointing at the same
        // items.
        List<FullSpanItem> fullSpanItems = (ArrayList) this.secondary;
        if (fullSpanItems != null) {
            for (int i = ((ArrayList) fullSpanItems).size() - 1; i >= 0; i--) {
                FullSpanItem item = (FullSpanItem) ((ArrayList) this.secondary).get(i);
                int position = item.position;
                if (position >= index) {
                    item.position = position + length;
                }
            }
        }
    }

    /**
     * Takes the same resolve-then-post path as notifyLoadError, but posts a data event task. The
     * trailing int is passed through unchanged.
     */
    @Override
    public void notifyRetry(int window, source.PeriodId mediaPeriodId, source.LoadData mediaLoadData) {
        Pair windowAndMediaPeriodId = resolveWindow(window, mediaPeriodId);
        if (windowAndMediaPeriodId != null) {
            ((playback.SourceList) this.secondary).handler.post(new source.DataEventTask(this, windowAndMediaPeriodId, mediaLoadData, 29));
        }
    }

    /**
     * Makes index size valid. A missing table is created with max(size, 10) + 1 slots. A table
     * that is too short doubles until its length exceeds size; for example, length 11 with size 30
     * grows to 44. Every new slot is set to -1, the same marker the gap methods and reset use.
     */
    public void ensureCapacity(int size) {
        int[] data = (int[]) this.primary;
        if (data == null) {
            this.primary = new int[Math.max(size, 10) + 1];
            Arrays.fill((int[]) this.primary, -1);
        } else if (size >= data.length) {
            int newLength = data.length;
            while (newLength <= size) {
                newLength *= 2;
            }
            int[] newValues = new int[newLength];
            System.arraycopy(data, 0, newValues, 0, data.length);
            this.primary = newValues;
            Arrays.fill((int[]) this.primary, data.length, ((int[]) this.primary).length, -1);
        }
    }

    /**
     * Deletes length slots starting at index, pulls later entries down and fills the freed tail
     * with -1. Example: table of 11, index 2, length 3: entries 5..10 move to 2..7, and 8..10
     * become -1.
     */
    public void removeGap(int index, int length) {
        int[] data = (int[]) this.primary;
        if (data == null || index >= data.length) {
            return;
        }
        int last = index + length;
        // Grows the table when the removed range reaches past its end, so the copy below stays
        // within bounds.
        ensureCapacity(last);
        int[] grown = (int[]) this.primary;
        System.arraycopy(grown, last, grown, index, (grown.length - index) - length);
        int[] shifted = (int[]) this.primary;
        Arrays.fill(shifted, shifted.length - length, shifted.length, -1);
        List<FullSpanItem> fullSpanItems = (ArrayList) this.secondary;
        if (fullSpanItems != null) {
            // Walks backwards so that removing an item does not shift the ones still to be
            // visited.
            for (int i = ((ArrayList) fullSpanItems).size() - 1; i >= 0; i--) {
                FullSpanItem item = (FullSpanItem) ((ArrayList) this.secondary).get(i);
                int position = item.position;
                if (position >= index) {
                    // Items inside the removed range are dropped; items after it shift down by
                    // length.
                    if (position < last) {
                        ((ArrayList) this.secondary).remove(i);
                    } else {
                        item.position = position - length;
                    }
                }
            }
        }
    }

    /**
     * Takes the same resolve-then-post path as notifyLoadError, posting a load event task. Its
     * trailing int differs from the one used by notifyLoadCompleted and notifyFinished.
     */
    @Override
    public void notifyStarted(int window, source.PeriodId mediaPeriodId, source.LoadInfo loadEventInfo, source.LoadData mediaLoadData) {
        Pair windowAndMediaPeriodId = resolveWindow(window, mediaPeriodId);
        if (windowAndMediaPeriodId != null) {
            ((playback.SourceList) this.secondary).handler.post(new playback.LoadEventTask(this, windowAndMediaPeriodId, loadEventInfo, mediaLoadData, 2));
        }
    }

    /**
     * An unknown name counts as not attached rather than failing. The containsKey check keeps the
     * cast below from ever seeing a missing entry.
     */
    public boolean hasActiveUseCase(String useCaseName) {
        if (!((LinkedHashMap) this.secondary).containsKey(useCaseName)) {
            return false;
        }
        return ((UseCaseAttachInfo) ((LinkedHashMap) this.secondary).get(useCaseName)).attached;
    }

    /**
     * Reads the parent and child edges through the layout callback and tests them with the shared
     * checker. The flags set here replace whatever findView left behind.
     */
    public boolean isViewFullyInBounds(View view) {
        recycler.BoundsCallback helper = (recycler.BoundsCallback) this.primary;
        int containerStart = helper.getParentStart();
        int containerEnd = helper.getParentEnd();
        int childStart = helper.getChildStart(view);
        int childEnd = helper.getChildEnd(view);
        bounds.BoundsCheck childBoundsChecker = (bounds.BoundsCheck) this.secondary;
        childBoundsChecker.parentStart = containerStart;
        childBoundsChecker.parentEnd = containerEnd;
        childBoundsChecker.childStart = childStart;
        childBoundsChecker.childEnd = childEnd;
        // Child start and end both lie within the parent's start and end.
        childBoundsChecker.flags = 24579;
        return childBoundsChecker.matches();
    }

    /**
     * Clears the lowest flag bit (value 1) of the holder's record. Other flags and both stored
     * bounds are kept, and a missing record is ignored.
     */
    public void clearActive(recycler.ViewHolder viewHolder) {
        InfoRecord op = (InfoRecord) ((collection.ArrayMapLite) this.primary).get(viewHolder);
        if (op == null) {
            return;
        }
        op.flags &= -2;
    }

    /**
     * Stores the post-layout bounds and sets flag 8, the bit takeFlagged reads as POST. A pooled
     * record is obtained only when the holder has none yet.
     */
    public void putTarget(recycler.ViewHolder viewHolder, anim.ItemBounds itemDelegate) {
        collection.ArrayMapLite infoMap = (collection.ArrayMapLite) this.primary;
        InfoRecord op = (InfoRecord) infoMap.get(viewHolder);
        if (op == null) {
            op = InfoRecord.obtain();
            infoMap.put(viewHolder, op);
        }
        op.postInfo = itemDelegate;
        op.flags |= 8;
    }

    /**
     * Works like getActiveCameras but collects each attached entry's use-case settings instead of
     * its session settings.
     */
    public Collection getStreams() {
        ArrayList streams = new ArrayList();
        for (Map.Entry<String, UseCaseAttachInfo> entry : ((LinkedHashMap<String, UseCaseAttachInfo>) this.secondary).entrySet()) {
            if (entry.getValue().attached) {
                streams.add(entry.getValue().useCaseSettings);
            }
        }
        return Collections.unmodifiableCollection(streams);
    }

    /**
     * Takes and clears one stored bound: mask 4 returns preInfo and mask 8 returns postInfo. Null
     * is returned when the holder has no record or the bit is not set. Once neither 4 nor 8
     * remains, the record is removed, wiped and pooled. Example: flags 13 with mask 4 leave 9 (8
     * still set), so the record stays; mask 8 then leaves 1, and the record is released.
     */
    public anim.ItemBounds takeFlagged(recycler.ViewHolder viewHolder, int mask) {
        anim.ItemBounds itemDelegate;
        collection.ArrayMapLite infoMap = (collection.ArrayMapLite) this.primary;
        int index = infoMap.indexOfKey(viewHolder);
        if (index >= 0) {
            InfoRecord op = (InfoRecord) infoMap.valueAt(index);
            if (op != null) {
                int oldCommands = op.flags;
                // The bit test comes before the mask is validated, so any other mask whose bits
                // are clear returns null instead of throwing.
                if ((oldCommands & mask) != 0) {
                    int remainingFlags = (mask ^ (-1)) & oldCommands;
                    op.flags = remainingFlags;
                    if (mask == 4) {
                        itemDelegate = op.preInfo;
                    } else {
                        if (mask != 8) {
                            throw new IllegalArgumentException("Must provide flag PRE or POST");
                        }
                        itemDelegate = op.postInfo;
                    }
                    if ((remainingFlags & 12) == 0) {
                        infoMap.removeAt(index);
                        op.flags = 0;
                        op.preInfo = null;
                        op.postInfo = null;
                        InfoRecord.POOL.release(op);
                    }
                    return itemDelegate;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Forgets a view holder in both structures. Its last occurrence in the changed-holders array
     * is marked with the deleted sentinel and the array is flagged for compaction, rather than
     * shifting entries. Its record, if any, is wiped and returned to the pool.
     */
    public void removeTarget(recycler.ViewHolder viewHolder) {
        collection.LongKeyArray oldChangedHolders = (collection.LongKeyArray) this.secondary;
        int i = oldChangedHolders.size() - 1;
        while (true) {
            if (i < 0) {
                break;
            }
            if (viewHolder != oldChangedHolders.valueAt(i)) {
                i--;
            } else {
                Object[] values = oldChangedHolders.values;
                Object value = values[i];
                Object deleted = collection.ArraySentinels.DELETED;
                // Only a live slot raises the garbage flag; a slot that is already deleted is left
                // as it is.
                if (value != deleted) {
                    values[i] = deleted;
                    oldChangedHolders.garbage = true;
                }
                break;
            }
        }
        collection.ArrayMapLite infoMap = (collection.ArrayMapLite) this.primary;
        InfoRecord op = (InfoRecord) infoMap.remove(viewHolder);
        if (op != null) {
            op.flags = 0;
            op.preInfo = null;
            op.postInfo = null;
            InfoRecord.POOL.release(op);
        }
    }

    /**
     * Builds a new pipeline on every call from the current settings, so changes to bufferSize,
     * chunkSize or sink affect only later pipelines.
     */
    public render.Pipeline createPipeline() {
        settings.PipelineSettings pipelineFactory = (settings.PipelineSettings) this.secondary;
        int bufferSize = pipelineFactory.bufferSize;
        int chunkSize = pipelineFactory.chunkSize;
        ResourceHolder sink = (ResourceHolder) pipelineFactory.sink;
        render.PipelineParameters parameters = new render.PipelineParameters(bufferSize, chunkSize, sink);
        Context context = (Context) this.primary;
        return new render.DefaultPipeline(context, parameters);
    }

    /**
     * Creates the context once, sharing the provider's shared context, and caches it in secondary.
     * Later calls return that same context even if display, version or attributes differ.
     */
    @Override
    public EGLContext createEglContext(EGLDisplay eglDisplay, int openGlVersion, int[] configAttributes) throws util.GlFailureException {
        if (this.secondary == null) {
            this.secondary = util.MediaUtil.makeContext((EGLContext) ((SharedGlProvider) this.primary).sharedContext, eglDisplay, openGlVersion, configAttributes);
        }
        return (EGLContext) this.secondary;
    }

    /**
     * Kind 13: a cancellation cancels the paired future, and any other error still completes the
     * completer with null. Kind 14: after its cancellation check, reports result code 1 with the
     * held surface. Every other kind completes with an empty read-only list and cancels the
     * scheduled future.
     */
    @Override
    public void onFailure(Throwable t) {
        switch (this.kind) {
            case 13:
                if (t instanceof core.CancellationError) {
                    android.support.v4.media.session.b_2.m(null, ((futures.CompleterFuture) this.secondary).cancel(false));
                    break;
                } else {
                    android.support.v4.media.session.b_2.m(null, ((futures.Completer) this.primary).set(null));
                    break;
                }
            case 14:
                android.support.v4.media.session.b_2.m("Camera surface session should only fail with request cancellation. Instead failed due to:\n" + t, t instanceof core.CancellationError);
                core.SurfaceResult surfaceReleaseResult = new core.SurfaceResult(1, (Surface) this.secondary);
                ((function.ResultConsumer) this.primary).accept(surfaceReleaseResult);
                break;
            default:
                List result = Collections.unmodifiableList(Collections.emptyList());
                ((futures.Completer) this.primary).set(result);
                ((ScheduledFuture) this.secondary).cancel(true);
                break;
        }
    }

    /**
     * Passed unchanged to the shared GL provider in primary.
     */
    @Override
    public media.TextureInfo createBufferTexture(int width, int height, int colorTransfer) throws util.GlFailureException {
        return ((SharedGlProvider) this.primary).createBufferTexture(width, height, colorTransfer);
    }

    /**
     * Swaps in new settings for a known use case while carrying over its attached and active
     * flags. An unknown name is ignored rather than added, and re-putting an existing key keeps
     * its insertion position.
     */
    public void replaceUseCase(String useCaseName, camera.SessionSettings newUseCase, UseCaseSettings useCaseConfig) {
        if (!((LinkedHashMap) this.secondary).containsKey(useCaseName)) {
            return;
        }
        UseCaseAttachInfo attachInfo = new UseCaseAttachInfo(newUseCase, useCaseConfig);
        UseCaseAttachInfo oldAttachInfo = (UseCaseAttachInfo) ((LinkedHashMap) this.secondary).get(useCaseName);
        attachInfo.attached = oldAttachInfo.attached;
        attachInfo.active = oldAttachInfo.active;
        ((LinkedHashMap) this.secondary).put(useCaseName, attachInfo);
    }

    /**
     * Passed unchanged to the shared GL provider in primary.
     */
    @Override
    public EGLSurface createEglSurface(EGLDisplay eglDisplay, Object surfaceObject, int colorTransfer, boolean isEncoderInputSurface) throws util.GlFailureException {
        return ((SharedGlProvider) this.primary).createEglSurface(eglDisplay, surfaceObject, colorTransfer, isEncoderInputSurface);
    }

    /**
     * Empties only the first sparse array; the second is untouched.
     */
    public void clearAll() {
        ((SparseIntArray) this.primary).clear();
    }

    /**
     * Takes the same resolve-then-post path as notifyLoadError, posting a load event task with its
     * own trailing int.
     */
    @Override
    public void notifyFinished(int window, source.PeriodId mediaPeriodId, source.LoadInfo loadEventInfo, source.LoadData mediaLoadData) {
        Pair windowAndMediaPeriodId = resolveWindow(window, mediaPeriodId);
        if (windowAndMediaPeriodId != null) {
            ((playback.SourceList) this.secondary).handler.post(new playback.LoadEventTask(this, windowAndMediaPeriodId, loadEventInfo, mediaLoadData, 1));
        }
    }

    /**
     * Snapshots the HashMap in primary once into a read-only copy, so entries added to primary
     * afterwards are not seen. The synchronized modifier ensures concurrent first calls build only
     * one snapshot.
     */
    public synchronized Map getCachedMap() {
        if (this.secondary == null) {
            this.secondary = Collections.unmodifiableMap(new HashMap((HashMap) this.primary));
        }
        return (Map) this.secondary;
    }

    /**
     * Calling getClass on primary fails fast with a NullPointerException when the provider is
     * missing. The surface itself comes from the utility, using the given display and context.
     */
    @Override
    public EGLSurface createPlaceholderSurface(EGLDisplay eglDisplay, EGLContext context) throws util.GlFailureException {
        ((SharedGlProvider) this.primary).getClass();
        return util.MediaUtil.makePlaceholderSurface(eglDisplay, context);
    }

    /**
     * Copies the map's values under the lock object in primary, the same lock addCameras holds, so
     * a registration in progress is never seen half done. Insertion order is kept.
     */
    public LinkedHashSet getValueSet() {
        LinkedHashSet valueSet;
        synchronized (this.primary) {
            valueSet = new LinkedHashSet(((LinkedHashMap) this.secondary).values());
        }
        return valueSet;
    }

    /**
     * Kind 7 keeps the table's allocation but marks every slot -1 and drops the full-span list.
     * Every other kind drops both slots.
     */
    public void reset() {
        switch (this.kind) {
            case 7: {
                int[] data = (int[]) this.primary;
                if (data != null) {
                    Arrays.fill(data, -1);
                }
                this.secondary = null;
                return;
            }
            default: {
                this.primary = null;
                this.secondary = null;
                return;
            }
        }
    }

    /**
     * Registers every camera id the factory lists, removing duplicates while keeping order, under
     * the lock shared with getValueSet. A camera that cannot be obtained aborts the loop with an
     * initialization error, and cameras added before it stay registered.
     */
    public void addCameras(CameraFactory camera2CameraFactory) throws core.InitializationError {
        synchronized (this.primary) {
            try {
                for (String cameraId : new LinkedHashSet<String>((ArrayList<String>) camera2CameraFactory.cameraIds)) {
                    logging.Logger.debug("CameraRepository", "Added camera: " + cameraId);
                    ((LinkedHashMap) this.secondary).put(cameraId, camera2CameraFactory.getCamera(cameraId));
                }
            } catch (core.CameraUnavailableError e) {
                throw new core.InitializationError(e);
            }
        }
    }

    /**
     * Translates a child source's window and period into the joined timeline. The window is offset
     * by the holder's first window index; for example, firstWindowIndex 3 and window 1 give 4. A
     * period is kept only if the holder lists one with the same sequence number, and its uid is
     * then wrapped as a pair of the holder's uid and the period uid. A null period yields a pair
     * with a null id; an unmatched one yields null.
     */
    public Pair resolveWindow(int window, source.PeriodId mediaPeriodId) {
        playback.SourceHolder helper = (playback.SourceHolder) this.primary;
        source.PeriodId resolvedMediaPeriodId = null;
        if (mediaPeriodId != null) {
            int i = 0;
            while (true) {
                if (i >= helper.periodIds.size()) {
                    break;
                }
                if (((source.PeriodId) helper.periodIds.get(i)).sequenceNumber != mediaPeriodId.sequenceNumber) {
                    i++;
                } else {
                    Object holderUid = helper.uid;
                    int timelineIndex = playback.JoinedTimeline.baseIndex;
                    resolvedMediaPeriodId = mediaPeriodId.withPeriodUid(Pair.create(holderUid, mediaPeriodId.periodUid));
                    break;
                }
            }
            if (resolvedMediaPeriodId == null) {
                return null;
            }
        }
        return Pair.create(helper.firstWindowIndex + window, resolvedMediaPeriodId);
    }

    /**
     * Success counterpart of onFailure. Kind 13 completes with null, and kind 14 reports result
     * code 0 with the surface. Other kinds copy the incoming list into the completer and cancel
     * the scheduled future.
     */
    @Override
    public void onResult(Object input) {
        switch (this.kind) {
            case 13:
                android.support.v4.media.session.b_2.m(null, ((futures.Completer) this.primary).set(null));
                return;
            case 14:
                core.SurfaceResult surfaceReleaseResult = new core.SurfaceResult(0, (Surface) this.secondary);
                ((function.ResultConsumer) this.primary).accept(surfaceReleaseResult);
                return;
            default:
                ArrayList result = new ArrayList((List) input);
                ((futures.Completer) this.primary).set(result);
                ((ScheduledFuture) this.secondary).cancel(true);
                return;
        }
    }

    /**
     * Scans children from fromIndex toward toIndex, excluding toIndex, in either direction; for
     * example, 4 to -1 visits 4, 3, 2, 1, 0. The first child passing the preferred flags is
     * returned at once. Otherwise the last child passing the acceptable flags is returned, or
     * null. A zero flag set skips that test.
     */
    public View findView(int fromIndex, int toIndex, int preferredBoundsFlags, int acceptableBoundsFlags) {
        recycler.BoundsCallback helper = (recycler.BoundsCallback) this.primary;
        int containerStart = helper.getParentStart();
        int containerEnd = helper.getParentEnd();
        int direction = toIndex > fromIndex ? 1 : -1;
        View acceptableMatch = null;
        View child = null;
        for (int index = fromIndex; index != toIndex; index += direction) {
            switch (helper.kind) {
                case 0:
                    child = helper.layoutManager.getChildAt(index);
                    break;
                default:
                    child = helper.layoutManager.getChildAt(index);
                    break;
            }
            int childStart = helper.getChildStart(child);
            int childEnd = helper.getChildEnd(child);
            bounds.BoundsCheck childBoundsChecker = (bounds.BoundsCheck) this.secondary;
            childBoundsChecker.parentStart = containerStart;
            childBoundsChecker.parentEnd = containerEnd;
            childBoundsChecker.childStart = childStart;
            childBoundsChecker.childEnd = childEnd;
            if (preferredBoundsFlags != 0) {
                childBoundsChecker.flags = preferredBoundsFlags;
                if (((bounds.BoundsCheck) this.secondary).matches()) {
                    return child;
                }
            }
            if (acceptableBoundsFlags != 0) {
                ((bounds.BoundsCheck) this.secondary).flags = acceptableBoundsFlags;
                if (((bounds.BoundsCheck) this.secondary).matches()) {
                    acceptableMatch = child;
                }
            }
        }
        return acceptableMatch;
    }

    /**
     * Finds decoders for the track, ranks them by how well they support the format, and tries only
     * the top one. A query error and an empty list both become exceptions built by
     * createException. The chosen codec's MIME type is written into the MediaFormat before the
     * decoder is created.
     */
    public CodecWrapper selectDecoder(MediaFormat mediaFormat, media.TrackFormat format, Surface surface) throws TransformException {
        List<mediacodec.CodecDetails> filteredCodecs;
        collect.ReadOnlyIterator emptyIterator = collect.FixedList.EMPTY_ITERATOR;
        RegularList emptyList = RegularList.EMPTY;
        // Fails at once with a NullPointerException when the track has no MIME type.
        format.sampleMimeType.getClass();
        try {
            filteredCodecs = mediacodec.CodecLookup.sortByFormatSupport(mediacodec.CodecLookup.findDecoders(mediacodec.CodecSelector.DEFAULT, format, false, false), format);
        } catch (mediacodec.CodecQueryException e) {
            util.MediaUtil.warn("DefaultDecoderFactory", "Error querying decoders", e);
            throw createException("Querying codecs failed", format);
        }
        if (filteredCodecs.isEmpty()) {
            throw createException("No decoders for format", format);
        }
        ArrayList<TransformException> errors = new ArrayList<>();
        Context context = (Context) this.primary;
        // subList(0, 1) limits the attempt to the best-ranked decoder; the list is known to be
        // non-empty here.
        Iterator<mediacodec.CodecDetails> iterator = filteredCodecs.subList(0, 1).iterator();
        while (iterator.hasNext()) {
            mediacodec.CodecDetails codec = iterator.next();
            mediaFormat.setString("mime", codec.mimeType);
            CodecWrapper selectedDecoder;
            try {
                selectedDecoder = new CodecWrapper(context, format, mediaFormat, codec.name, true, surface);
            } catch (TransformException e2) {
                errors.add(e2);
                continue;
            }
            selectedDecoder.getName();
            ((CodecListener) this.secondary).getClass();
            return selectedDecoder;
        }
        // Reached only when the single attempt failed, so errors holds exactly that one exception.
        throw errors.get(0);
    }

    /**
     * Wraps the message in an IllegalArgumentException and builds a codec TransformException,
     * marked video or audio according to the track's MIME type.
     */
    public static TransformException createException(String message, media.TrackFormat format) {
        return TransformException.createForCodec(new IllegalArgumentException(message), 3003, media.MimeTypeUtil.isVideo(format.sampleMimeType), true, format);
    }

    // Counts the rows that the first index items fill when each row holds itemCount items.
    public static int countWraps(int index, int itemCount) {
        int itemNumber = 0;
        int wraps = 0;
        for (int i = 0; i < index; i++) {
            itemNumber++;
            if (itemNumber == itemCount) {
                wraps++;
                itemNumber = 0;
            } else if (itemNumber > itemCount) {
                wraps++;
                itemNumber = 1;
            }
        }
        // Example: index 5 with itemCount 2 wraps after the 2nd and 4th items and ends with
        // itemNumber 1, so 1 + 1 > 2 fails and the result is 2. The else-if and this final check
        // change the outcome only when itemCount is below 1.
        if (itemNumber + 1 > itemCount) {
            return wraps + 1;
        }
        return wraps;
    }
}
