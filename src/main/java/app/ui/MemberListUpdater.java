/*
 * Applies a group member update to a ForwardFragment: refreshes suggestions and recipient rows,
 * shows the new rows unfiltered when the query is blank, and drops departed members from the
 * selection. Views are refreshed last, after every field is updated.
 */
package app.ui;

import app.chat2.ForwardTarget;

import java.util.List;

/** グループ更新 → picker の メンバー・候補リストを刷新（退会 メンバーは除外 / 選択行外し）。 */
public final class MemberListUpdater {
    public final ForwardFragment host;
    public MemberListUpdater(ForwardFragment host) { this.host = host; }
    public void onGroupMembersUpdated(List<ForwardTarget> rows, List<String> removedUserIds) {
        ForwardFragment fragment = host;
        if (fragment.recipientAdapter != null)
            fragment.suggestions = fragment.recipientAdapter.reconcile(rows, removedUserIds);
        if (fragment.query.trim().isEmpty()) fragment.messages = rows;
        fragment.updateRecipients(rows);
        if (!fragment.sending && !removedUserIds.isEmpty()) {
            boolean affected = false;
            // The inner break ends only the pending scan, so every removed id still leaves
            // selectedMap.
            for (String id : removedUserIds) {
                fragment.selectedMap.remove(id);
                var pendingSnap = fragment.pendingRecipients;
                if (pendingSnap != null) for (var pt : pendingSnap)
                    if (id.equals(pt.conversationId)) { affected = true; break; }
            }
            // Only a removal that hits a pending recipient hides the send task and shows a notice.
            if (affected && fragment.sendTask != null) {
                fragment.sendTask.hideAnimated();
                fragment.showToast(2131820902);
            }
        }
        fragment.refreshViews();
    }
}
