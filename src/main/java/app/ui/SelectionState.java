package app.ui;

import app.chat2.MemberRole;

import java.util.HashSet;

/**
 * What a member picker is opened with. The defaults are no detail, no upper limit, and the result as destination.
 */
public final class SelectionState {
    public MemberRole initialRole;
    public boolean allowEveryone;
    public final int mode;
    public final HashSet hiddenRoles;
    public final HashSet disabledRoles;
    public final HashSet excludedIds;
    public int detail = 1;
    public int maxCount = Integer.MAX_VALUE;
    public int destination = 1;

    public SelectionState(int mode) {
        this.hiddenRoles = new HashSet();
        this.disabledRoles = new HashSet();
        this.excludedIds = new HashSet();
        this.mode = mode;
    }
}
