/*
 * Wraps another seek-point lookup and moves the byte positions of both returned points by the
 * owner's timeOffset, keeping their times. The owner's field is read on every lookup.
 */
package app.feedback;

import app.media.extractor.ActionClickListener;
import app.media.extractor.AvatarClickListener;
import app.media.extractor.ForwardingClickListener;
import app.media.extractor.PositionMark;

public final class OffsetSeekMap extends ForwardingClickListener {
   public final AvatarClickListener delegate;
   public final MultiplexedHandler owner;

   public OffsetSeekMap(MultiplexedHandler arg1, AvatarClickListener arg2, AvatarClickListener arg3) {
      // The superclass gets the second listener, while seek lookups go to the third.
      super(((AvatarClickListener)arg2));
      this.owner = arg1;
      this.delegate = arg3;
   }

   // Shifts the positions of the delegate's points by the owner's offset.
   @Override
   public final ActionClickListener getSeekPoints(long arg6) {
      ActionClickListener v6 = this.delegate.getSeekPoints(arg6);
      PositionMark v0 = v6.first;
      long v2 = v0.timeUs;
      long v0_1 = v0.position;
      long v4 = this.owner.timeOffset;
      // With position 100 and offset 500 the new mark sits at 600.
      v0 = new PositionMark(v2, v4 + v0_1);
      PositionMark v6_1 = v6.second;
      v6_1 = new PositionMark(v6_1.timeUs, v6_1.position + this.owner.timeOffset);
      return new ActionClickListener(v0, ((PositionMark)v6_1));
   }
}
