package app.ui;

import app.chat2.MemberRole;

import java.util.HashSet;

/**
 * Selection bookkeeping. The defaults are page 1, no upper limit, and at least one item.
 */
public final class SelectionState {
    public MemberRole selectedHolder;
    public boolean dirty;
    public final int mode;
    public final HashSet selectedIds;
    public final HashSet pendingIds;
    public final HashSet removedIds;
    public int pageIndex = 1;
    public int maxCount = Integer.MAX_VALUE;
    public int minCount = 1;

    public SelectionState(int mode) {
        this.selectedIds = new HashSet();
        this.pendingIds = new HashSet();
        this.removedIds = new HashSet();
        this.mode = mode;
    }
}
