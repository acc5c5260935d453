// Library-only parts of app.feedback.MultiplexedHandler (media3-extractor StartOffsetExtractorInput/Output (kind 1), recyclerview ChildHelper.Bucket (kind 11), media3-exoplayer DefaultAudioSink.PendingExceptionHolder, media3-effect sink listener and timestamp tracker),
// moved out of the build: the real media3-extractor / media3-exoplayer / media3-effect / recyclerview jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 5-5: imports used only by the library members
import app.auth.DelayedTask;

// first-commit lines 14-15: imports used only by the library members
import app.concurrent.NamedThreadFactory;
import app.conversation.ConversationViews;

// first-commit lines 18-31: imports used only by the library members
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

// first-commit lines 35-35: imports used only by the library members
import app.ui.text.MaxLengthFilter;

// first-commit lines 38-39: imports used only by the library members
import protocol.DelayedAction;
import protocol.DispatchTask;

// first-commit lines 41-42: imports used only by the library members
import settings.InflateUtil;
import settings.Preconditions;

// first-commit lines 49-49: imports used only by the library members
import android.util.SparseLongArray;

// first-commit lines 52-53: imports used only by the library members
import java.io.EOFException;
import java.io.InterruptedIOException;

// first-commit lines 56-56: imports used only by the library members
import java.util.NoSuchElementException;

// first-commit lines 64-64: class line naming the library interfaces ExtractorInput, SessionTask (ExtractorOutput), MaxLengthFilter, OperationCallback (now ResultCallback, ReleaseListener, ResultListener)
public final class MultiplexedHandler implements ExtractorInput, SessionTask, ResultCallback, ReleaseListener, ResultListener, MaxLengthFilter, OperationCallback {

// first-commit lines 75-109: read, getPeekPosition, getTimeOffset (StartOffsetExtractorInput/Output), clearBit (ChildHelper.Bucket), track (ExtractorOutput)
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


// first-commit lines 129-174: countSetBitsBefore, ensureChild, getBit (ChildHelper.Bucket)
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


// first-commit lines 204-368: insertBit, removeBit, clearAll, setBit (Bucket), recordFailure (PendingExceptionHolder), updateTimestamp, isEnded, getLength, flush, finishStream (media3-effect sink listener)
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


// first-commit lines 384-398: onSizeChanged, onStart, tryRead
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
      return ((Scheduler)this.target).tryRead(arg1, arg2, arg3, arg4);
   }


// first-commit lines 431-445: onPlaybackParameters, resetPeek, skipFully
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


// first-commit lines 506-557: tryReadFully, readFully, reportError, onFrameAvailable, getFormat, getPosition, advancePeek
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
      return ((Scheduler)this.target).tryReadFully(arg1, arg2, arg3, arg4);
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


// first-commit lines 584-590: setSeekMap (StartOffsetExtractorOutput)
   @Override
   public void setSeekMap(AvatarClickListener arg4) {
      // The seek map is wrapped so that the positions of its seek points include this offset.
      OffsetSeekMap v2 = new OffsetSeekMap(this, arg4, arg4);
      ((SessionTask)this.target).setSeekMap(((AvatarClickListener)v2));
   }


// first-commit lines 605-633: constructors (Scheduler, long) kind 1 and (int) kind 11/13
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


// first-commit lines 649-671: toString (kind 11), sneakyThrow (used only by recordFailure)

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
