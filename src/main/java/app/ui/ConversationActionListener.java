/*
 * Dispatches clicks on a user profile screen by an integer action fixed at construction. Each case
 * reads the fragment's current profile, sessions or group state and then opens a child fragment, a
 * dialog, an action sheet or a preview, or navigates back. Cases 0 to 9 return directly. Every
 * other action value falls out of the switch into the code after it, which opens message search
 * for the source conversation. Most actions silently do nothing when the profile or a needed
 * session is still null.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import app.chat2.MessageActionHandler;
import app.chat2.SessionSnapshot;
import app.chat2.ConversationProfile;
import app.chat2.FriendProfileSession;
import app.chat2.GroupMember;
import app.chat2.GroupState;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MemberRole;
import app.chat2.UserProfile;
import app.auth.User;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import app.chat2.ArgChecks;

import java.util.Objects;

public final class ConversationActionListener implements View.OnClickListener {
    public final int action;
    public final UserProfileFragment owner;

    public ConversationActionListener(UserProfileFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        UserProfileFragment userProfileFragment = this.owner;
        switch (this.action) {
            case 0:
                // Actions 0 and 1 both just re-run the fragment's retry.
                userProfileFragment.retry();
                return;
            case 1:
                userProfileFragment.retry();
                return;
            case 2: {
                String s2 = null;
                // For the user's own profile, the group member entry's avatar wins over the
                // account settings avatar. Otherwise the loaded profile's avatar is used. When
                // neither is available the preview receives null.
                if (userProfileFragment.isSelf()) {
                    GroupMember requestStatus3 = userProfileFragment.findGroupMember();
                    User groupModels = ImFacade.getSettings();
                    if (requestStatus3 != null) {
                        s2 = requestStatus3.user.avatar;
                    } else if (groupModels != null) {
                        s2 = groupModels.avatar;
                    }
                    userProfileFragment.showAvatarPreview(s2);
                } else {
                    ConversationProfile userProfile = userProfileFragment.currentProfile;
                    if (userProfile != null) {
                        s2 = userProfile.user.avatar;
                    }
                    userProfileFragment.showAvatarPreview(s2);
                }
                return;
            }
            case 3: {
                ConversationProfile requestStatus5 = userProfileFragment.currentProfile;
                if (requestStatus5 != null) {
                    View chatButton = userProfileFragment.chatButton;
                    // A remark can be set only while the chat button is enabled and the profile
                    // allows it. The user id must be non-null, or requireNonNull throws.
                    if (chatButton != null && chatButton.isEnabled() && requestStatus5.canSetRemark) {
                        String msg3 = requestStatus5.user.userId;
                        Objects.requireNonNull(msg3, "userId");
                        RemarkEditFragment remarkEditFragment = new RemarkEditFragment();
                        Bundle state2 = new Bundle();
                        state2.putString("popo.user_id", msg3);
                        remarkEditFragment.setArguments(state2);
                        userProfileFragment.openFragment(remarkEditFragment, "popo-remark");
                    }
                }
                return;
            }
            case 4: {
                ConversationProfile requestStatus7 = userProfileFragment.currentProfile;
                if (requestStatus7 != null && requestStatus7.canMessage) {
                    String sourceConversationId = userProfileFragment.sourceConversationId;
                    String msg5 = requestStatus7.conversationId;
                    // If the profile's conversation is the one this profile was opened from,
                    // popping the back stack returns to it instead of stacking a second copy. A
                    // null source id never matches.
                    if (msg5.equals(sourceConversationId)) {
                        userProfileFragment.getParentFragmentManager().popBackStack();
                    } else {
                        PopoNavigationActivity.openConversation(userProfileFragment, msg5, null, true);
                    }
                }
                return;
            }
            case 5: {
                ConversationProfile requestStatus9 = userProfileFragment.currentProfile;
                if (requestStatus9 != null && !requestStatus9.isFriend() && requestStatus9.canAddFriend
                        && (userProfileFragment.sourceGroupId == null || ImFacade.canGroupMemberAddFriend())) {
                    // Set before the verification screen opens, so the fragment knows it is
                    // waiting for that screen.
                    userProfileFragment.resumePending = true;
                    UserProfile raw4 = requestStatus9.user;
                    String userId = raw4.userId;
                    int addSource = userProfileFragment.addSource;
                    UserVerifyFragment userVerifyFragment = new UserVerifyFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("popo.verify.user_id", userId);
                    String msg8 = requestStatus9.displayName;
                    Objects.requireNonNull(msg8, "displayName");
                    bundle2.putString("popo.verify.name", msg8);
                    bundle2.putString("popo.verify.avatar", raw4.avatar);
                    ArgChecks.checkNotNull(addSource, "source");
                    // The numeric add source travels as the name from Helpers.sourceName, not as
                    // the int.
                    String sourceName = Helpers.sourceName(addSource);
                    bundle2.putString("popo.verify.source", sourceName);
                    userVerifyFragment.setArguments(bundle2);
                    userProfileFragment.openFragment(userVerifyFragment, "popo-friend-verification");
                }
                return;
            }
            case 6: {
                ConversationProfile profile = userProfileFragment.currentProfile;
                if (profile != null && profile.isFriend()) {
                    FriendProfileSession session = userProfileFragment.profileSession;
                    // No delete dialog is shown while the friend session is connecting. The
                    // confirm and show listeners both receive the fragment and code 1.
                    if (session != null && !session.getState().isConnecting) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(userProfileFragment.requireContext()).setTitle(2131821171);
                        builder = builder.setMessage(2131821169);
                        builder = builder.setNegativeButton(2131821165, null);
                        ConfirmClickListener2 confirmListener = new ConfirmClickListener2(userProfileFragment, 1);
                        builder = builder.setPositiveButton(2131821166, confirmListener);
                        AlertDialog dialog = builder.create();
                        DialogShowListener onShowListener = new DialogShowListener(userProfileFragment, dialog, 1);
                        dialog.setOnShowListener(onShowListener);
                        dialog.show();
                    }
                }
                return;
            }
            case 7: {
                ConversationProfile profile = userProfileFragment.currentProfile;
                FriendProfileSession raw11 = userProfileFragment.profileSession;
                // Reporting is offered only when the profile allows it and the friend session
                // exists and is not active.
                if (profile != null && profile.canReportUser && raw11 != null && !raw11.getState().isActive) {
                    CharSequence[] arrcharSequence = new CharSequence[]{userProfileFragment.getString(2131821182), userProfileFragment.getString(2131821184), userProfileFragment.getString(2131821181), userProfileFragment.getString(2131821185), userProfileFragment.getString(2131821183), userProfileFragment.getString(2131821186)};
                    // The six labels above pair by position with these six reason codes, so
                    // reordering either array changes which reason is sent.
                    int[] reasonTypes = ArgChecks.validCodes(6);
                    String msg11 = userProfileFragment.getString(2131821179);
                    MessageActionHandler actionHandler = new MessageActionHandler(userProfileFragment, 11, reasonTypes);
                    ViewUtils.showBottomActionSheet(userProfileFragment.requireContext(), arrcharSequence, msg11, actionHandler);
                }
                return;
            }
            case 8: {
                ConversationProfile profile = userProfileFragment.currentProfile;
                SessionSnapshot requestStatus = userProfileFragment.lastState;
                GroupState groupState = null;
                if (requestStatus != null) {
                    // The payload is cast to GroupState and throws ClassCastException if the
                    // snapshot holds another type.
                    groupState = (GroupState) requestStatus.payload;
                }
                if (profile != null && groupState != null && userProfileFragment.sourceGroupId != null) {
                    MemberRole groupRole = userProfileFragment.groupRole;
                    // Muting requires a known role, the snapshot's isVideo flag, and
                    // canChangeMemberRole to pass for this user and role. The mute screen then
                    // gets the current mute deadline.
                    if (groupRole != null && requestStatus.isVideo) {
                        String userId = profile.user.userId;
                        if (ViewUtils.canChangeMemberRole(groupState, userId, groupRole)) {
                            userProfileFragment.openFragment(GroupMuteFragment.newInstance(userProfileFragment.sourceGroupId, userId, userProfileFragment.groupRole, userProfileFragment.groupMuteUntil), "popo-group-member-mute");
                        }
                    }
                }
                return;
            }
            case 9:
                userProfileFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
        }
        // Reached only for action values with no case above. Search opens only when the profile
        // belongs to the source conversation.
        String conversationId = userProfileFragment.sourceConversationId;
        if (conversationId != null) {
            ConversationProfile profile = userProfileFragment.currentProfile;
            if (profile != null && conversationId.equals(profile.conversationId)) {
                String conversationId2 = userProfileFragment.sourceConversationId;
                Bundle bundle5 = new Bundle();
                bundle5.putString("conversation_id", conversationId2);
                ConversationSearchFragment searchFragment = new ConversationSearchFragment();
                searchFragment.setArguments(bundle5);
                userProfileFragment.openFragment(searchFragment, "popo-message-search");
            }
        }
    }
}
