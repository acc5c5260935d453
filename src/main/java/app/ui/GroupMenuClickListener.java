/*
 * Click handler for the group info screen whose kind, fixed at construction, selects one action.
 * Most kinds check the group's current state or permissions on GroupInfoFragment, build the next
 * screen with the group id passed along, and hand it to deliverResult under a back-stack name. The
 * others confirm dissolving or leaving in a dialog, commit the session or open the conversation,
 * edit or preview the group avatar, or go back. A kind whose guard fails does nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.auth.DialogShowListener;
import app.chat2.Conversation;
import app.chat2.GroupMembership;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PopoGroupAvatarActivity;

public final class GroupMenuClickListener implements View.OnClickListener {
      /**
       * 0 rename, 1 announcement, 2 invite, 3 dissolve or leave, 4 management, 5 message search, 6
       * commit or open, 7 avatar, 8 back, 9 members, any other value remark.
       */
      public final int kind;
      public final GroupInfoFragment fragment;
      public GroupMenuClickListener(GroupInfoFragment f, int k) { fragment = f; kind = k; }
      @Override public void onClick(View v) {
        var groupInfoFragment = fragment;
        // A break inside a branch leaves the whole switch, so a failed guard ends the click.
        switch (kind) {
          case 0 -> {
        GroupState info = groupInfoFragment.currentGroupInfo();
        if (info != null && info.canRenameGroup) {
            groupInfoFragment.deliverResult(
                    GroupEditFragment.newInstance(1, groupInfoFragment.groupId),
                    "popo-group-name");
        }
      }
          case 1 -> {
        var gid = groupInfoFragment.groupId;
        if (gid == null) break;
        var f = new GroupInfoFragment2();
        var args = new Bundle();
        args.putString("popo.group_id", gid);
        f.setArguments(args);
        groupInfoFragment.deliverResult(f, "popo-group-announcement");
      }
          case 2 -> {
        GroupState info = groupInfoFragment.currentGroupInfo();
        // Needs both the group's share permission and the global QR code check in ImFacade.
        if (info != null && info.canShareGroup && ImFacade.canUseGroupQrCode()) {
            var gid = groupInfoFragment.groupId;
            var f = new GroupInviteFragment();
            var args = new Bundle();
            args.putString("popo.group-invite.group-id", gid);
            f.setArguments(args);
            groupInfoFragment.deliverResult(f, "popo-group-invite");
        }
      }
          case 3 -> {
        // Dissolving or leaving always asks for confirmation first.
        GroupState info = groupInfoFragment.currentGroupInfo();
        GroupProfileSession session = groupInfoFragment.conversation;
        if (info == null || session == null || groupInfoFragment.leaving) break;
        // Dissolve wins when both are allowed: title, message, button text and the
        // ConfirmClickListener flag all follow it.
        final boolean dissolve = info.canDissolveGroup;
        final boolean leave = info.canLeaveGroup;
        if (!leave && !dissolve) break;
        var dialog = new AlertDialog.Builder(groupInfoFragment.requireContext())
                .setTitle(dissolve ? R.string.group_actions_dissolve_title : R.string.group_actions_leave_title)
                .setMessage(dissolve ? R.string.group_actions_dissolve_message : R.string.group_actions_leave_message)
                .setNegativeButton(2131821069, null)
                .setPositiveButton(dissolve ? R.string.group_actions_dissolve : R.string.group_actions_leave,
                        new ConfirmClickListener(groupInfoFragment, dissolve))
                .create();
        dialog.setOnShowListener(new DialogShowListener(groupInfoFragment, dialog, 1));
        dialog.show();
      }
          case 4 -> {
        GroupState info = groupInfoFragment.currentGroupInfo();
        if (info != null && (info.canManageAdmins || info.canManageMute)) {
            var gid = groupInfoFragment.groupId;
            var f = new GroupSettingsFragment();
            var args = new Bundle();
            args.putString("popo.group-id", gid);
            f.setArguments(args);
            groupInfoFragment.deliverResult(f, "popo-group-management");
        }
      }
          case 5 -> {
        if (groupInfoFragment.groupId == null || groupInfoFragment.currentGroupInfo() == null) break;
        // Search takes the conversation id, which is the group id prefixed with "group_", e.g.
        // "group_42" for group 42.
        var conversationId = "group_" + groupInfoFragment.groupId;
        var f = new ConversationSearchFragment();
        var args = new Bundle();
        args.putString("conversation_id", conversationId);
        f.setArguments(args);
        groupInfoFragment.deliverResult(f, "popo-message-search");
      }
          case 6 -> {
        GroupProfileSession session = groupInfoFragment.conversation;
        // Without a session the conversation is opened instead; a ProtocolException from
        // committing is shown through errorStringFor.
        if (session == null) groupInfoFragment.openConversation();
        else {
            try { session.commitSession(); }
            catch (ProtocolException e) { groupInfoFragment.showError(GroupInfoFragment.errorStringFor(e)); }
        }
      }
          case 7 -> {
        if (groupInfoFragment.groupId == null) break;
        // Prefer the cached group info; fall back to the conversation entry.
        GroupState info = groupInfoFragment.currentGroupInfo();
        String groupName, groupIcon;
        if (info != null) {
            GroupMembership group = info.membership;
            groupName = group.groupName;
            groupIcon = group.groupIcon;
        } else {
            Conversation conv = ImFacade.findConversation("group_" + groupInfoFragment.groupId);
            // With neither cached info nor a conversation entry there is no name or icon, so
            // nothing happens.
            if (conv == null) break;
            groupName = conv.name;
            groupIcon = conv.avatar;
        }
        // Members allowed to rename the group may edit the avatar; others only preview it.
        if (info != null && info.canRenameGroup) {
            Intent intent = new Intent(groupInfoFragment.requireContext(), PopoGroupAvatarActivity.class)
                    .putExtra("popo.group-avatar.id", groupInfoFragment.groupId)
                    .putExtra("nickname", groupName)
                    .putExtra("avatar", groupIcon);
            groupInfoFragment.pickerLauncher.launch(intent);
        } else if (groupIcon != null && !groupIcon.trim().isEmpty()) {
            ImagePreviewDialog.newInstance(groupIcon.trim())
                    .show(groupInfoFragment.getParentFragmentManager(), "popo-avatar-preview");
        }
      }
          // Goes through the back dispatcher, so any enabled back callback runs before the default
          // back behavior.
          case 8 -> groupInfoFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
          case 9 -> {
        var gid = groupInfoFragment.groupId;
        if (gid == null) break;
        var f = new GroupChatFragment();
        var args = new Bundle();
        args.putString("popo.group-id", gid);
        f.setArguments(args);
        groupInfoFragment.deliverResult(f, "popo-group-members");
      }
          // Every other kind edits the remark, mode 2 of GroupEditFragment, where rename uses mode
          // 1.
          default -> {
        GroupState info = groupInfoFragment.currentGroupInfo();
        if (info != null && info.canEditRemark) {
            groupInfoFragment.deliverResult(
                    GroupEditFragment.newInstance(2, groupInfoFragment.groupId),
                    "popo-group-remark");
        }
      }
        }
      }
    }
