/*
 * Mutable counterpart of MediaConfig. Its fields are assigned directly or through setSource, and
 * build copies them into a new MediaConfig.
 */
package app.camera.selector;

public final class ConfigBuilder {
    public media.MediaEntry source;
    public boolean removeAudio;
    public boolean removeVideo;
    public long startUs;
    public Sequence spec;
    public int mode;

    public final void setSource(media.MediaEntry mediaItem) {
        this.source = mediaItem;
    }

    /**
     * Nothing is checked while fields are set. The rule against removing both audio and video is
     * applied only here, inside the MediaConfig constructor.
     */
    public final MediaConfig build() {
        media.MediaEntry source = this.source;
        boolean removeAudio = this.removeAudio;
        boolean removeVideo = this.removeVideo;
        long startUs = this.startUs;
        Sequence spec = this.spec;
        int mode = this.mode;
        return new MediaConfig(source, removeAudio, removeVideo, startUs, mode, spec);
    }
}
