package app.mp4;

/**
 * Header of one MP4 (ISO BMFF) box: the whole box's length in bytes, header included, and the
 * header's own length (8, or 16 with a 64-bit size). The payload starts headerSize bytes in.
 */
public final class BoxHeader {
    public final long size;
    public final int headerSize;

    public BoxHeader(long size, int headerSize) {
        this.size = size;
        this.headerSize = headerSize;
    }
}
