/*
 * Applies directory state updates to a GroupMemberFragment. Kind 0 handles the member page,
 * converting items and re-running any active search. Every other kind builds snapshots from
 * GroupMember entries and keeps requesting pages while more remain. Both paths submit items to the
 * selection, drop already-selected members, and refresh the UI.
 */
package app.ui;

import app.chat2.DirectoryState;
import app.chat2.GroupMember;
import app.chat2.Listener;
import app.chat2.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public final class MembersListener implements Listener {
    public final int kind;
    public final GroupMemberFragment owner;

    public MembersListener(GroupMemberFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onEvent(DirectoryState state) {
        switch (this.kind) {
            case 0: {
                GroupMemberFragment self = this.owner;
                self.pageState = state;
                ArrayList<ProfileSnapshot> directoryItems = ViewUtils.toDisplayItems(state.items);
                self.selection.submitItems(directoryItems);
                self.removeSelectedMembers();
                // If the state can be searched locally, any pending search is cancelled,
                // searchSerial is bumped, the search session is reset, and results are filtered
                // locally with searching and the error cleared. Otherwise a search still in
                // progress only gets its filtered results refreshed.
                if (!self.searchQuery.isEmpty() && ViewUtils.isSearchable(state)) {
                    self.cancelPendingSearch();
                    self.searchSerial++;
                    if (self.searchSource != null) {
                        self.searchSource.resetSession();
                    }
                    self.searchResults = ViewUtils.filterMembers(state, self.searchQuery);
                    self.searching = false;
                    self.lastError = null;
                } else if (!self.searchQuery.isEmpty() && self.searching) {
                    self.searchResults = ViewUtils.filterMembers(state, self.searchQuery);
                }
                self.refreshUi();
                break;
            }
            default: {
                GroupMemberFragment selfx = this.owner;
                selfx.selectionPage = state;
                ArrayList<ProfileSnapshot> selectionItems = new ArrayList<>(state.items.size());
                // Each snapshot takes the member's user id, display name and avatar, with the last
                // two fields null.
                for (GroupMember member : (List<GroupMember>) state.items) {
                    selectionItems.add(
                            new ProfileSnapshot(member.user.userId, member.displayName, member.user.avatar,
                                    null, null));
                }
                selfx.selection.submitItems(selectionItems);
                selfx.removeSelectedMembers();
                selfx.removeSelectedMembers();
                selfx.refreshUi();
                // A fetch failure is stored as lastError and shown through another refresh.
                if (state.hasMore()) {
                    try {
                        selfx.requestsSource.fetchNextToken();
                    } catch (ProtocolException e) {
                        selfx.lastError = e;
                        selfx.refreshUi();
                    }
                }
                break;
            }
        }
    }
}
