/*
 * Handles clicks on the group info screen, with the mode picking the action. Mode 0 goes back, and
 * mode 1 replaces this fragment with the announcement editor. Any other value loads the
 * conversation, or commits the current session and shows a readable message if that commit throws.
 */
package app.ui;

import android.view.View;

import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ProtocolException;

public final class GroupClickListener implements View.OnClickListener {
   public final GroupInfoFragment2 host;
   public final int mode;

   @Override
   public final void onClick(View view) {
      GroupProfileSession conversation;
      switch(this.mode) {
      case 0:
         this.host.requireActivity().getOnBackPressedDispatcher().onBackPressed();
         break;
      case 1:
         GroupInfoFragment2 fragment = this.host;
         conversation = fragment.conversation;
         GroupState state;
         if (conversation == null) {
            state = null;
         } else {
            state = (GroupState) conversation.getState().payload;
         }

         // Editing needs a group id and a loaded state that allows announcement edits. A container
         // id of -1 or 0 skips the replacement without any message.
         if (fragment.groupId != null && state != null && state.canEditAnnouncement) {
            int containerId = fragment.getId();
            if (containerId != -1 && containerId != 0) {
               ViewUtils.replaceFragment(fragment.getParentFragmentManager(), containerId, GroupEditFragment.newInstance(3, fragment.groupId), "popo-group-announcement-edit", false);
            }
         }
         break;
      default:
         GroupInfoFragment2 target = this.host;
         conversation = target.conversation;
         // Without a conversation there is nothing to commit, so it is loaded instead.
         if (conversation == null) {
            target.loadConversation();
         } else {
            try {
               conversation.commitSession();
            } catch (ProtocolException error) {
               target.showError(GroupInfoFragment2.errorToMessage(error));
            }
         }
      }

   }

   public GroupClickListener(GroupInfoFragment2 host, int mode) {
      this.mode = mode;
      this.host = host;
   }
}
