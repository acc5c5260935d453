/*
 * Pairs two raw lists, items and extras, each stored as ListUtils.unmodifiableCopy of the
 * constructor argument.
 */
package app.chat2;

import java.util.ArrayList;
import java.util.List;

public final class ResultPair {
    public final List items;
    public final List extras;

    public ResultPair(ArrayList items, ArrayList extras) {
        this.items = ListUtils.unmodifiableCopy(items);
        this.extras = ListUtils.unmodifiableCopy(extras);
    }
}
