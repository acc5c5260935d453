/*
 * Holds a video list and an audio list, each passed through FixedList.copyOf. EMPTY uses the
 * shared empty RegularList for both.
 */
package app.camera.selector;

import collect.RegularList;

import java.util.List;

public final class Sequence {
    public static final Sequence EMPTY;

    public final collect.FixedList videos;
    public final collect.FixedList audios;

    static {
        collect.ReadOnlyIterator emptyIterator = collect.FixedList.EMPTY_ITERATOR;
        RegularList list = RegularList.EMPTY;
        EMPTY = new Sequence(list, list);
    }

    /**
     * The two lists are independent, and neither is checked for emptiness here.
     */
    public Sequence(collect.FixedList videos, List audios) {
        this.videos = collect.FixedList.copyOf(videos);
        this.audios = collect.FixedList.copyOf(audios);
    }
}
