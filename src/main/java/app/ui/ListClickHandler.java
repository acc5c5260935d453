/*
 * Click listener for GroupInviteFragment that acts by its action code: 0 triggers back navigation,
 * 1 opens the share chooser, and any other value requests an invite, but only while inviteEnabled
 * is true.
 */
package app.ui;

import android.view.View;

public final class ListClickHandler implements View.OnClickListener {
   public final int action;
   public final GroupInviteFragment host;

   public ListClickHandler(GroupInviteFragment host, int action) {
      this.action = action;
      this.host = host;
   }

   @Override
   public final void onClick(View view) {
      switch (action) {
         case 0:
            this.host.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
         case 1:
            this.host.showShareChooser();
            return;
         default:
            GroupInviteFragment host = this.host;
            if (host.inviteEnabled) {
               host.requestInvite();
            }
      }
   }
}
