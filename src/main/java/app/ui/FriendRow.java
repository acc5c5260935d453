package app.ui;

import app.chat2.SocialNotice;

/**
 * One row of the friend-request list (FriendsAdapter mode 1). viewType is also the view type: 1 day
 * header, 2 notice, 3 footer.
 */
public final class FriendRow {
    public final int viewType;
    /** Stable key of the row; the adapter's item id is a hash of it. */
    public final String key;
    /** The day label of a header row, null for the other rows. */
    public final String title;
    /** The notice of a type 2 row, null for the other rows. */
    public final SocialNotice notice;
    /** Footer state: 2 loading more, 3 loading more failed. */
    public final int state;
    /** True while the accept answer of this notice is in flight: the row's button is disabled. */
    public final boolean pending;

    public FriendRow(int viewType, String key, String title, SocialNotice notice, int state, boolean pending) {
        this.viewType = viewType;
        this.key = key;
        this.title = title;
        this.notice = notice;
        this.state = state;
        this.pending = pending;
    }
}
