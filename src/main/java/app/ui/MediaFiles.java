package app.ui;

import java.io.File;

/**
 * The files of one video send job, so the transcode, header-stamp and thumbnail steps (and the
 * clean-up after a refusal) all work on the same paths.
 */
public final class MediaFiles {
    /** The video file to send (its MP4 header times are stamped before delivery). */
    public final File source;
    /** The job's work directory, removed when the send is refused. */
    public final File second;
    /** The transcoded output file; its name is the one sent. */
    public final File third;
    /** The thumbnail file the cover image is written to. */
    public final File fourth;

    public MediaFiles(File source, File second, File third, File fourth) {
        this.source = source;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
