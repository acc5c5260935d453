/*
 * Receives SessionSnapshot updates and hands each one to the screen that registered it, with kind
 * choosing how the untyped target is cast. Most kinds just forward the snapshot to a method on the
 * target. Kinds 2 and 4 apply the snapshot's GroupState directly to the avatar activity's fields
 * or to the group settings fragment's rows and switches. A kind that does not match its target's
 * type fails with ClassCastException on the first update.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.chat2.ConversationDescription;
import app.chat2.SessionSnapshot;
import app.chat2.GroupMembership;
import app.chat2.GroupState;
import com.melnobex.sdk.ui.PopoGroupAvatarActivity;
import com.melnobex.sdk.ui.PopoGroupAvatarCropActivity;

import java.util.Objects;

public final class DataCallbackDispatcher {
    /**
     * Values 0 to 7 have their own cases, and any other value, such as 8, is treated as a
     * GroupEditFragment.
     */
    public final int kind;
    public final Object target;

    public DataCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onUpdate(SessionSnapshot snapshot) {
        switch (kind) {
            case 0:
                ((app.ui.UserProfileFragment) target).handleGroupState(snapshot);
                break;
            case 1:
                ((app.ui.GroupInfoFragment2) target).render(snapshot);
                break;
            case 2:
                PopoGroupAvatarActivity activity2 = (PopoGroupAvatarActivity) target;
                // A finishing or destroyed activity ignores updates, so views are not touched
                // after teardown.
                if (!activity2.isFinishing() && !activity2.isDestroyed()) {
                    GroupState groupState = (GroupState) snapshot.payload;
                    if (groupState != null) {
                        // Updated on every snapshot with a GroupState, even when name and icon are
                        // unchanged.
                        activity2.finishOnBack = groupState.canRenameGroup;
                        String nickname2 = activity2.nickname;
                        GroupMembership membership2 = groupState.membership;
                        String gn2 = membership2.groupName;
                        String ga2 = membership2.groupIcon;
                        boolean nameChanged = !Objects.equals(nickname2, gn2);
                        boolean avatarChanged = !Objects.equals(activity2.avatar, ga2);
                        // Fields and views change only when the group name or icon differs from
                        // what is shown. Objects.equals treats two nulls as equal.
                        if (nameChanged || avatarChanged) {
                            activity2.avatar = ga2;
                            activity2.nickname = gn2;
                            activity2.avatarUrl = ga2;
                            TextView tv2 = activity2.initialText;
                            if (tv2 != null) {
                                String text2;
                                // The initial is the first code point, not the first char. For
                                // example, a name that starts with a surrogate pair keeps both
                                // chars, "Team" shows "T", and an empty name shows "?".
                                if (gn2.isEmpty()) {
                                    text2 = "?";
                                } else {
                                    int cp2 = gn2.offsetByCodePoints(0, 1);
                                    text2 = gn2.substring(0, cp2);
                                }
                                tv2.setText(text2);
                            }
                            if (activity2.avatarView != null) {
                                activity2.reloadAvatar();
                            }
                        }
                    }
                }
                break;
            case 3:
                PopoGroupAvatarCropActivity cropActivity = (PopoGroupAvatarCropActivity) target;
                cropActivity.handleResult(snapshot);
                break;
            case 4:
                GroupSettingsFragment fragment2 = (GroupSettingsFragment) target;
                View contentLayout = fragment2.contentLayout;
                // Updates run only once the content layout and both switches exist, so snapshots
                // that arrive before the views exist are dropped.
                if (contentLayout != null && fragment2.notifySwitch != null && fragment2.adminSwitch != null) {
                    GroupState gs2 = (GroupState) snapshot.payload;
                    if (gs2 == null) {
                        contentLayout.setVisibility(View.GONE);
                        // Without a GroupState, isMuted chooses between the loading view (progress
                        // shown) and the error view (progress hidden), with a different status
                        // string for each.
                        if (snapshot.isMuted) {
                            fragment2.progressBar.setVisibility(View.VISIBLE);
                            fragment2.statusText.setText((int) 2131821074);
                            fragment2.stateView.showLoading();
                        } else {
                            fragment2.progressBar.setVisibility(View.GONE);
                            fragment2.statusText.setText((int) 2131821073);
                            fragment2.stateView.showError();
                        }
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        fragment2.stateView.hide();
                        fragment2.memberRow.setVisibility(gs2.canManageAdmins ? View.VISIBLE : View.GONE);
                        fragment2.muteRow.setVisibility(gs2.canManageMute ? View.VISIBLE : View.GONE);
                        fragment2.transferRow.setVisibility(gs2.canManageMute ? View.VISIBLE : View.GONE);
                        fragment2.extraRow.setVisibility(gs2.canManageJoinApproval ? View.VISIBLE : View.GONE);
                        // Held true only while the first switch is set from the group's allMuted
                        // value. A request in flight (requestPending) keeps the user's pending
                        // choice in place of the server value.
                        fragment2.loadPending = true;
                        ConversationDescription group = gs2.group;
                        if (!fragment2.requestPending) {
                            boolean switchChecked = fragment2.notifySwitch.isChecked();
                            boolean value = group.allMuted;
                            if (switchChecked != value) {
                                fragment2.notifySwitch.setChecked(value);
                            }
                        }
                        fragment2.loadPending = false;
                        View sw2 = fragment2.notifySwitch;
                        boolean notifyCapable = gs2.canManageMute && snapshot.isVideo;
                        sw2.setEnabled(notifyCapable);
                        // Clickability is also blocked while a request is pending, so the user
                        // cannot toggle during a request.
                        fragment2.notifySwitch.setClickable(!fragment2.requestPending);
                        // The same pattern for the second switch uses suppressSwitchEvents around
                        // joinApprovalRequired, and refreshPending plays the role of
                        // requestPending.
                        fragment2.suppressSwitchEvents = true;
                        if (!fragment2.refreshPending) {
                            boolean adminChecked = fragment2.adminSwitch.isChecked();
                            boolean adminValue = group.joinApprovalRequired;
                            if (adminChecked != adminValue) {
                                fragment2.adminSwitch.setChecked(adminValue);
                            }
                        }
                        fragment2.suppressSwitchEvents = false;
                        boolean adminCapable = gs2.canManageJoinApproval && snapshot.isVideo;
                        fragment2.adminSwitch.setEnabled(adminCapable);
                        fragment2.adminSwitch.setClickable(!fragment2.refreshPending);
                        // If isVideo is false, or the user can manage neither admins nor mute, the
                        // screen backs out.
                        if (!snapshot.isVideo || !gs2.canManageAdmins && !gs2.canManageMute) {
                            fragment2.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                }
                break;
            case 5:
                GroupMemberFragment fragment = (GroupMemberFragment) target;
                // The snapshot is stored on the fragment before refreshUi, which therefore renders
                // this update.
                fragment.pickerState = snapshot;
                fragment.refreshUi();
                break;
            case 6:
                GroupMuteFragment fragment5 = (GroupMuteFragment) target;
                fragment5.applyState(snapshot);
                break;
            case 7:
                GroupInfoFragment fragment3 = (GroupInfoFragment) target;
                fragment3.renderState(snapshot);
                break;
            default:
                GroupEditFragment fragment7 = (GroupEditFragment) target;
                fragment7.applyState(snapshot);
                break;
        }
    }
}
