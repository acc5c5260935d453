/*
 * Handles clicks on the conversation list, with the mode selecting the action. Mode 0 opens the
 * more menu anchored to the clicked view, mode 1 starts the navigation activity for destination 2,
 * and mode 2 refreshes the list.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class NavigationClickListener implements View.OnClickListener {
   public final int mode;
   public final ConversationListFragment page;

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0:
         ConversationListFragment fragment = this.page;
         ViewUtils.showMoreMenu(fragment, view);
         break;
      case 1:
         Fragment host = this.page;
         Intent intent = PopoNavigationActivity.intentForDestination(host.requireContext(), 2);
         host.startActivity(intent);
         break;
      case 2:
         this.page.refresh();
         break;
      // Any other mode falls back to a refresh, the same as mode 2.
      default:
         this.page.refresh();
      }

   }

   public NavigationClickListener(ConversationListFragment page, int mode) {
      this.mode = mode;
      this.page = page;
   }
}
