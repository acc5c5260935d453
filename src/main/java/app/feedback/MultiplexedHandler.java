package app.feedback;

import app.auth.ApiException;
import app.auth.AuthTask;
import app.auth.DelayedTask;
import app.auth.LoginSessionManager;
import app.auth.MenuAction;
import app.auth.ResultCallback;
import app.chat2.ConfigHolder;
import app.chat2.ErrorCallback;
import app.chat2.ProtocolException;
import app.chat2.ReleaseListener;
import app.chat2.ResultListener;
import app.concurrent.NamedThreadFactory;
import app.conversation.ConversationViews;
import app.home.sync.HomeSnapshotStore;
import app.haptics.VibrationPattern;
import app.media.common.FriendProfile;
import app.media.common.OperationCallback;
import app.media.common.PlaybackParameters;
import app.media.extractor.AvatarClickListener;
import app.media.extractor.ForwardList;
import app.media.extractor.Scheduler;
import app.media.extractor.ExtractorInput;
import app.media.extractor.SessionTask;
import app.media.io.DiffCallback;
import app.media.io.GroupSession;
import app.media.io.ImageLoadCallback;
import app.media.io.MediaDataException;
import app.media.io.MediaParseException;
import app.media.io.MessageRef;
import app.ui.NavigationUtils;
import app.ui.UserProfileFragment;
import app.ui.UsernameFragment;
import app.ui.text.MaxLengthFilter;
import com.melnobex.host.MainActivity;
import com.xiaomi.push.service.A_2;
import protocol.DelayedAction;
import protocol.DispatchTask;
import protocol.NetworkStatus;
import settings.InflateUtil;
import settings.Preconditions;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.SparseLongArray;
import android.widget.Toast;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * One class that plays several roles, chosen by kind; target and timeOffset mean something
 * different in each. Kind 11 is a 64-bit block of a bit set, with higher bits held in a chained
 * child in target. Kind 1 wraps a Scheduler. Kind 9 computes backoff delays. Kind 3 holds a list
 * of listeners.
 */
public final class MultiplexedHandler implements ExtractorInput, SessionTask, ResultCallback, ReleaseListener, ResultListener, MaxLengthFilter, OperationCallback {
   public final int kind;
   public Object target;
   public long timeOffset;

   public MultiplexedHandler(int arg1, Object arg2) {
      super();
      this.kind = arg1;
      this.target = arg2;
   }

   @Override
   public int read(byte[] arg1, int arg2, int arg3) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      return ((Scheduler)this.target).read(arg1, arg2, arg3);
   }

   @Override
   public long getPeekPosition() {
      // Positions are reported relative to timeOffset, so the wrapped input appears to start at
      // that offset.
      return ((Scheduler)this.target).peekPosition - this.timeOffset;
   }

   @Override
   public long getTimeOffset() {
      return this.timeOffset;
   }

   // Bits past 63 live in the chained child instance.
   public void clearBit(int arg3) {
      if(arg3 >= 64) {
         MultiplexedHandler v0 = (MultiplexedHandler)this.target;
         if(v0 != null) {
            v0.clearBit(arg3 - 64);
         }

      } else {
         this.timeOffset &= ~(1L << arg3);
      }
   }

   @Override
   public ForwardList track(int arg2, int arg3) {
      return ((SessionTask)this.target).track(arg2, arg3);
   }

   /**
    * The listeners are copied and the list cleared before any callback runs. Each listener is then
    * called once, and a callback that adds to the list does not disturb the iteration.
    */
   public void notifyListeners(ProtocolException arg4) {
      ArrayList v0 = (ArrayList)this.target;
      ArrayList v1 = new ArrayList(v0);
      v0.clear();
      Iterator v0_1 = v1.iterator();
      while(true) {
         if(!v0_1.hasNext()) {
            return;
         }

         Object v1_1 = v0_1.next();
         ((ErrorCallback)v1_1).onError(arg4);
      }
   }

   public int countSetBitsBefore(int arg6) {
      MultiplexedHandler v0 = (MultiplexedHandler)this.target;
      if(v0 == null) {
         // This branch is needed because Java masks shift counts to 6 bits. 1L << 64 equals 1, so
         // the mask would be 0 and the count would come out empty.
         if(arg6 >= 64) {
            return Long.bitCount(this.timeOffset);
         }

         // The mask keeps only the bits below the index. Example: index 3 and 0b1011 gives 0b011,
         // so the count is 2.
         return Long.bitCount(this.timeOffset & (1L << arg6) - 1L);
      }

      if(arg6 < 64) {
         return Long.bitCount(this.timeOffset & (1L << arg6) - 1L);
      }

      // Indexes past 63 count all 64 bits here plus the bits below the remaining index in the
      // child.
      return v0.countSetBitsBefore(arg6 - 64) + Long.bitCount(this.timeOffset);
   }

   public void ensureChild() {
      if(((MultiplexedHandler)this.target) == null) {
         this.target = new MultiplexedHandler(11);
         return;
      }

      return;
   }

   public boolean getBit(int arg3) {
      // This allocates an empty child even though it only reads.
      if(arg3 >= 64) {
         this.ensureChild();
         return ((MultiplexedHandler)this.target).getBit(arg3 - 64);
      }

      if((this.timeOffset & 1L << arg3) != 0L) {
         return true;
      }

      return false;
   }

   /**
    * With no network the delay is 700 ms. Otherwise the first call stamps the start time. Up to 2
    * min after that gives 1000 ms, up to 5 min gives 2000 ms, and later gives 4000 ms. The stamp
    * is never reset here.
    */
   public int getBackoffDelay() {
      if(!((NetworkStatus)this.target).getNet()) {
         return 700;
      }

      long v0 = SystemClock.uptimeMillis();
      // -1 is set by the NetworkStatus constructor and means the start time has not been stamped
      // yet.
      if(this.timeOffset == -1L) {
         this.timeOffset = v0;
      }

      long v2 = v0 - this.timeOffset;
      if(v2 <= 120000L) {
         return 1000;
      }

      if(v2 <= 300000L) {
         return 2000;
      }

      return 4000;
   }

   // Shifts the bits at and above the index up by one; the top bit carries into the child.
   public void insertBit(int arg8, boolean arg9) {
      if(arg8 >= 64) {
         this.ensureChild();
         ((MultiplexedHandler)this.target).insertBit(arg8 - 64, arg9);
         return;
      }

      // Bit 63 must be read before the shift below drops it, so it can be carried into the child.
      boolean v0 = (Long.MIN_VALUE & this.timeOffset) != 0L ? true : false;
      long v2 = 1L << arg8;
      long v4 = v2 - 1L;
      // The bits at and above the index move up one, and the bits below stay put. Example: index 2
      // and 0b1011 gives 0b10011, and then bit 2 is set or cleared.
      this.timeOffset = (this.timeOffset & ~v4) << 1 | this.timeOffset & v4;
      if(!arg9) {
         this.clearBit(arg8);
      }
      else {
         this.setBit(arg8);
      }

      // Once a child exists, it has to shift even when the carry is 0. Otherwise its bits would no
      // longer line up with this block.
      if(v0 || ((MultiplexedHandler)this.target) != null) {
         this.ensureChild();
         ((MultiplexedHandler)this.target).insertBit(0, v0);
      }
   }

   // Removes the bit and shifts the higher bits down, pulling the child's lowest bit into bit 63.
   public boolean removeBit(int arg9) {
      if(arg9 >= 64) {
         this.ensureChild();
         return ((MultiplexedHandler)this.target).removeBit(arg9 - 64);
      }

      long v0 = 1L << arg9;
      boolean v2 = (this.timeOffset & v0) != 0L ? true : false;
      long v3 = this.timeOffset & ~v0;
      this.timeOffset = v3;
      long v5 = v0 - 1L;
      // The bit at the index was cleared on the line above, so rotating the high part moves a 0
      // into bit 63. Example: index 1 and 0b1110 gives 0b110.
      this.timeOffset = v3 & v5 | Long.rotateRight(~v5 & v3, 1);
      MultiplexedHandler v0_1 = (MultiplexedHandler)this.target;
      if(v0_1 != null) {
         // Bit 63 is refilled from the child's bit 0, and then the child shifts down by one.
         if(v0_1.getBit(0)) {
            this.setBit(63);
         }

         ((MultiplexedHandler)this.target).removeBit(0);
      }

      return v2;
   }

   /**
    * Child blocks stay allocated and are only zeroed.
    */
   public void clearAll() {
      this.timeOffset = 0L;
      MultiplexedHandler v0 = (MultiplexedHandler)this.target;
      if(v0 != null) {
         v0.clearAll();
         return;
      }
   }

   public void setBit(int arg3) {
      if(arg3 >= 64) {
         this.ensureChild();
         ((MultiplexedHandler)this.target).setBit(arg3 - 64);
         return;
      }

      this.timeOffset |= 1L << arg3;
   }

   // Collects failures and throws the first one, with later ones suppressed, once 100 ms have passed.
   public void recordFailure(Exception arg7) {
      long v0 = SystemClock.elapsedRealtime();
      if(((Exception)this.target) == null) {
         this.target = arg7;
         this.timeOffset = 100L + v0;
      }

      if(v0 < this.timeOffset) {
         return;
      }

      if(((Exception)this.target) != arg7) {
         ((Exception)this.target).addSuppressed(((Throwable)arg7));
      }

      arg7 = ((Exception)this.target);
      this.target = null;
      // sneakyThrow never returns; the throw statement is only there to satisfy flow analysis.
      throw MultiplexedHandler.<RuntimeException>sneakyThrow(arg7);
   }

   // Stores the value for the key and keeps the minimum over all keys; -9223372036854775807L marks an unset value.
   public void updateTimestamp(int arg6, long arg7) {
      SparseLongArray v0 = (SparseLongArray)this.target;
      long v2 = v0.get(arg6, -9223372036854775807L);
      if(v2 != -9223372036854775807L) {
         if(arg7 <= v2) {
            return;
         }
      }

      v0.put(arg6, arg7);
      // The minimum is recomputed only for a new key or when the key held the current minimum.
      // Raising any other key cannot change the minimum. Example: {1:5, 2:8} with key 2 set to 9
      // keeps 5, while key 1 set to 7 gives 7.
      if(v2 != -9223372036854775807L) {
         if(v2 != this.timeOffset) {
            return;
         }
      }

      int v1 = InflateUtil.flags;
      long v6 = Long.MAX_VALUE;
      if(v0.size() == 0) {
         throw new NoSuchElementException();
      }

      int v2_1 = 0;
      while(v2_1 < v0.size()) {
         v6 = Math.min(v6, v0.valueAt(v2_1));
         ++v2_1;
      }

      this.timeOffset = v6;
   }

   @Override
   public boolean isEnded() {
      return false;
   }

   @Override
   public long getLength() {
      return ((Scheduler)this.target).length - this.timeOffset;
   }

   @Override
   public void flush() {
      ((SessionTask)this.target).flush();
   }

   @Override
   public void finishStream() {
      ConversationViews v0 = (ConversationViews)this.target;
      // A second end signal is reported as an error and does not dispatch again.
      if(v0.ended) {
         this.reportError(new FriendProfile("onEnded() received multiple times"));
      }
      else {
         v0.ended = true;
         v0.executor.execute(new DispatchTask(7, this));
      }
   }

   @Override
   public void onFailure(ProtocolException arg4) {
      UsernameFragment v2 = (UsernameFragment)this.target;
      // Only the response whose request counter matches the one captured in timeOffset is applied.
      // Stale responses are dropped.
      if(this.timeOffset != v2.requestCounter) {
         return;
      }

      v2.busy = false;
      v2.availability = null;
      v2.lastError = arg4;
      v2.updateViewState();
   }

   @Override
   public void onSizeChanged(int arg4, int arg5) {
      ((ConversationViews)this.target).executor.execute(new NamedThreadFactory(this, arg4, arg5, 1));
   }

   @Override
   public void onStart() {
      return;
   }

   @Override
   public boolean tryRead(byte[] arg1, int arg2, int arg3, boolean arg4) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      return ((Scheduler)this.target).tryRead(arg1, 0, arg3, arg4);
   }

   // Short haptic tick, at most once every 250 ms.
   @Override
   public void onReleased() {
      Object v0 = this.target;
      try {
         if(!((Vibrator)v0).hasVibrator()) {
            return;
         }

         long v0_1 = SystemClock.elapsedRealtime();
         // This limits the haptic tick to once per 250 ms.
         if(v0_1 - this.timeOffset < 250) {
            return;
         }

         this.timeOffset = v0_1;
         if(Build.VERSION.SDK_INT >= 29) {
            ((Vibrator)this.target).vibrate(VibrationPattern.getPattern());
            return;
         }

         if(Build.VERSION.SDK_INT >= 26) {
            ((Vibrator)this.target).vibrate(A_2.l());
            return;
         }

         ((Vibrator)this.target).vibrate(20L);
      }
      catch(RuntimeException v1) {
      }
   }

   @Override
   public void onPlaybackParameters(PlaybackParameters arg1) {
   }

   @Override
   public void resetPeek() {
      ((Scheduler)this.target).peekOffset = 0;
      return;
   }

   @Override
   public void skipFully(int arg2) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      ((Scheduler)this.target).skipFully(arg2);
   }

   @Override
   public void onResult(Object arg6) {
      switch(this.kind) {
         case 4: {
            MenuAction v6 = (MenuAction)arg6;
            MainActivity v0 = (MainActivity)this.target;
            v0.pendingLogin = false;
            if(!v0.isFinishing()) {
               if(!v0.isDestroyed()) {
                  // Results from an earlier apiClient generation are ignored.
                  if(v0.apiClient.isCurrentGeneration(this.timeOffset)) {
                     v0.resumed = false;
                     v0.handler.removeCallbacks(v0.timeoutTask);
                     v0.restoreSession(v6.session);
                     v0.menuAction = v6;
                     v0.apiClient.runAsync(new HomeSnapshotStore(12, v0), new AuthTask(v0.apiClient, 1));
                  }

                  return;
               }

               return;
            }

            return;
         }
         default: {
            ConfigHolder v6_1 = (ConfigHolder)arg6;
            UsernameFragment v0_1 = (UsernameFragment)this.target;
            if(this.timeOffset != v0_1.requestCounter) {
               return;
            }

            v0_1.busy = false;
            v0_1.lastError = null;
            if(v6_1.config == null || (v6_1.config) == null) {
               v0_1.availability = v6_1;
               v0_1.updateViewState();
               return;
            }

            v0_1.availability = null;
            v0_1.username = null;
            // Both -1 and 0 mean there is no container to open the profile in, so a toast is shown
            // instead.
            if(v0_1.pendingTargetId != -1 && v0_1.pendingTargetId != 0) {
               NavigationUtils.replaceFragment(v0_1.getContainer(), v0_1.pendingTargetId, UserProfileFragment.ofProfile(1, v6_1.config), "popo-profile", false);
               return;
            }

            Context v6_2 = v0_1.getContext();
            if(v6_2 == null) {
               return;
            }

            Toast.makeText(v6_2, 2131820842, 0).show();
         }
      }
   }

   @Override
   public void tryReadFully(int arg2, int arg3, byte[] arg1) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      ((Scheduler)this.target).tryReadFully(arg1, arg2, arg3, false);
   }

   @Override
   public void readFully(byte[] arg1, int arg2, int arg3) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      ((Scheduler)this.target).tryRead(arg1, arg2, arg3, false);
   }

   @Override
   public boolean tryReadFully(byte[] arg1, int arg2, int arg3, boolean arg4) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      return ((Scheduler)this.target).tryReadFully(arg1, 0, arg3, arg4);
   }

   @Override
   public void reportError(FriendProfile arg4) {
      ((ConversationViews)this.target).executor.execute(new DelayedAction(this, 7, arg4));
   }

   @Override
   public void onFrameAvailable(long arg5) {
      ConversationViews v0 = (ConversationViews)this.target;
      if(v0.ended) {
         this.reportError(new FriendProfile("onOutputFrameAvailableForRendering() received after onEnded()"));
      }
      else {
         // A frame at time 0 marks that the first frame has arrived.
         if(arg5 == 0) {
            v0.hasFirstFrame = true;
         }

         this.timeOffset = arg5;
         ((ConversationViews)this.target).executor.execute(new DelayedTask(this, arg5, 4));
      }
   }

   @Override
   public PlaybackParameters getFormat() {
      return PlaybackParameters.DEFAULT;
   }

   @Override
   public long getPosition() {
      return ((Scheduler)this.target).getPosition() - this.timeOffset;
   }

   @Override
   public void advancePeek(int arg2) throws EOFException, InterruptedIOException, MessageRef, MediaParseException, MediaDataException, DiffCallback, GroupSession, ImageLoadCallback {
      ((Scheduler)this.target).advancePeek(arg2, false);
   }

   @Override
   public void onError(ApiException arg7) {
      MainActivity v0 = (MainActivity)this.target;
      v0.pendingLogin = false;
      if(!v0.isFinishing()) {
         if(!v0.isDestroyed()) {
            long v2 = this.timeOffset;
            if(v0.apiClient.isCurrentGeneration(v2)) {
               if(arg7.isSessionExpired()) {
                  LoginSessionManager.getInstance(((Context)v0)).logout(v2);
                  return;
               }

               if(v0.resumed) {
                  if(v0.visible) {
                     v0.handler.removeCallbacks(v0.timeoutTask);
                     // The 30 s timeout restarts only while the activity is both resumed and
                     // visible.
                     v0.handler.postDelayed(v0.timeoutTask, 30000);
                  }
               }
            }
         }
      }
   }

   @Override
   public void setSeekMap(AvatarClickListener arg4) {
      // The seek map is wrapped so that the positions of its seek points include this offset.
      OffsetSeekMap v2 = new OffsetSeekMap(this, arg4, arg4);
      ((SessionTask)this.target).setSeekMap(((AvatarClickListener)v2));
   }

   public MultiplexedHandler(long arg1, Object arg3, int arg4) {
      super();
      this.kind = arg4;
      this.timeOffset = arg1;
      this.target = arg3;
   }

   public MultiplexedHandler(Object arg1, long arg2, int arg4) {
      super();
      this.kind = arg4;
      this.target = arg1;
      this.timeOffset = arg2;
   }

   public MultiplexedHandler(Scheduler arg4, long arg5) {
      super();
      this.kind = 1;
      this.target = arg4;
      boolean v4 = arg4.peekPosition >= arg5 ? true : false;
      // peekPosition must be at or past the offset, so the relative peek position starts
      // non-negative.
      Preconditions.check(v4);
      this.timeOffset = arg5;
   }

   public MultiplexedHandler(int arg1) {
      super();
      this.kind = arg1;
      // Kind 13 leaves target null. Kind 11 starts as an empty block with no child. Every other
      // kind gets a SparseLongArray.
      switch(arg1) {
         case 13: {
            return;
         }
         case 11: {
            this.timeOffset = 0;
            return;
         }
      }

      this.target = new SparseLongArray();
   }

   public MultiplexedHandler(long arg2, ErrorCallback arg4) {
      super();
      this.kind = 3;
      ArrayList v0 = new ArrayList();
      this.target = v0;
      this.timeOffset = arg2;
      v0.add(((Object)arg4));
   }

   public MultiplexedHandler(NetworkStatus arg2) {
      super();
      this.kind = 9;
      this.target = arg2;
      this.timeOffset = -1;
   }

   @Override
   public String toString() {
      switch(this.kind) {
         case 11: {
            if(((MultiplexedHandler)this.target) == null) {
               return Long.toBinaryString(this.timeOffset);
            }

            // The child is printed first, so the highest bits appear leftmost, with "xx" between
            // blocks.
            return ((MultiplexedHandler)this.target).toString() + "xx" + Long.toBinaryString(this.timeOffset);
         }
         default: {
            return super.toString();
         }
      }
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
