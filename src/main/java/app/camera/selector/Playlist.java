/*
 * Holds a non-empty list of media items, built either from a list or from one MediaConfig followed
 * by more.
 */
package app.camera.selector;

import java.util.List;

public final class Playlist {
    public final collect.FixedList items;

    public Playlist(List list) {
        // An empty list is rejected before it is stored.
        util.MediaUtil.checkArgument(!list.isEmpty());
        this.items = collect.FixedList.copyOf(list);
    }

    /**
     * Requiring a first item means this constructor can never produce an empty playlist. The
     * remaining items follow it in their given order.
     */
    public Playlist(MediaConfig mediaItem, MediaConfig... mediaItems) {
        this(collectItems(mediaItem, mediaItems));
    }

    private static List collectItems(MediaConfig mediaItem, MediaConfig[] mediaItems) {
        collect.FixedListBuilder builder = new collect.FixedListBuilder(0);
        builder.add(mediaItem);
        builder.addAll(mediaItems);
        return builder.build();
    }
}
