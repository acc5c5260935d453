/*
 * Immutable settings for one input item: its source, which tracks to drop, a start offset, an
 * output mode and a sequence spec. toBuilder and ConfigBuilder.build convert between this and its
 * editable form.
 */
package app.camera.selector;

public final class MediaConfig {
    public final media.MediaEntry source;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final long startUs;
    public final Sequence spec;
    public final int mode;

    /**
     * The parameters take mode before spec, unlike the field order, so positional callers must
     * follow this order.
     */
    public MediaConfig(media.MediaEntry mediaItem, boolean removeAudio, boolean removeVideo, long startUs, int videoOutputMode, Sequence spec) {
        // The condition is false only when both flags are true, so at least one track must be
        // kept.
        util.MediaUtil.requireArgument("Audio and video cannot both be removed", !removeAudio || !removeVideo);
        this.source = mediaItem;
        this.removeAudio = removeAudio;
        this.removeVideo = removeVideo;
        this.startUs = startUs;
        this.mode = videoOutputMode;
        this.spec = spec;
    }

    /**
     * Copies every field into a fresh builder. The source and spec objects are shared by
     * reference, not duplicated.
     */
    public final ConfigBuilder toBuilder() {
        ConfigBuilder builder = new ConfigBuilder();
        builder.source = source;
        builder.removeAudio = removeAudio;
        builder.removeVideo = removeVideo;
        builder.startUs = startUs;
        builder.mode = mode;
        builder.spec = spec;
        return builder;
    }
}
