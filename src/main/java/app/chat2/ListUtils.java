package app.chat2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** List copies shared by the immutable models. */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Copies the elements into a new list that cannot be modified, so a model never shares its
     * caller's mutable list. Element order is kept; a null collection fails.
     */
    public static List unmodifiableCopy(Collection items) {
        return Collections.unmodifiableList(new ArrayList(items));
    }

    /** The element n places from the end (1 = the last one) of a non-empty list. */
    public static Object fromEnd(List items, int n) {
        return items.get(items.size() - n);
    }
}
