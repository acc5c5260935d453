package app.ui;

/**
 * Key of one image load in ImageCache: the same URL asked for at the same pixel size and byte cap
 * shares one memory-cache entry and one pending ThumbnailLoader.
 */
public final class ImageKey {
    /** Longest side the decoded bitmap is downsampled to, in pixels. */
    public final int size;
    /** The image URL (normalized by ImageCache.normalizeKey). */
    public final String name;
    /** Most bytes read from the source. */
    public final int maxBytes;

    public ImageKey(int size, String name, int maxBytes) {
        this.size = size;
        this.name = name;
        this.maxBytes = maxBytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageKey)) return false;
        ImageKey key = (ImageKey) other;
        return size == key.size && maxBytes == key.maxBytes && name.equals(key.name);
    }

    @Override
    public final int hashCode() {
        return (size * 31 + name.hashCode()) * 31 + maxBytes;
    }
}
