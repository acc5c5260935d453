package app.dispatch;

import extractor.ForwardingTimeline;
import extractor.Timeline;

/**
 * Reads the holder's duration on every call, so later updates show through.
 */
public final class DelegatingTimeline extends ForwardingTimeline {

    public final TimelineHolder owner;

    public DelegatingTimeline(TimelineHolder owner, Timeline timeline) {
        super(timeline);
        this.owner = owner;
    }

    // reports the holder's known duration instead of the wrapped one
    @Override
    public final long getDurationUs() {
        return owner.durationUs;
    }
}
