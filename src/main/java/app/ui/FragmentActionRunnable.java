/*
 * Runs one of three avatar-editor actions chosen by mode: show the avatar options, go back through
 * the back dispatcher, or open an action sheet of edit choices.
 */
package app.ui;

public final class FragmentActionRunnable implements Runnable {
   public final AvatarEditorActivity fragment;
   public final int mode;

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         this.fragment.showAvatarOptions();
         break;
      case 1:
         this.fragment.getOnBackPressedDispatcher().onBackPressed();
         break;
      // Any mode other than 0 or 1 ends up here. Nothing opens while a save is in progress, or
      // when there is neither an avatar nor an editor to offer.
      default:
         AvatarEditorActivity activity = this.fragment;
         if (!activity.saving) {
            boolean hasAvatar = false;
            String avatarUrl = activity.avatarUrl;
            if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
               hasAvatar = true;
            }

            if (hasAvatar || activity.canOpenEditor()) {
               // The sheet holds three entries when there is both an editor and an avatar, two
               // with an editor only, and one without an editor. Its result goes to a
               // ResultCallback2 built with argument 4.
               CharSequence[] options;
               if (activity.canOpenEditor()) {
                  if (hasAvatar) {
                     options = new CharSequence[]{activity.getString(2131820709), activity.getString(2131820697), activity.getString(2131820707)};
                  } else {
                     options = new CharSequence[]{activity.getString(2131820709), activity.getString(2131820697)};
                  }
               } else {
                  options = new CharSequence[]{activity.getString(2131820707)};
               }

               ViewUtils.showBottomActionSheet(activity, options, activity.getString(2131820696), new ResultCallback2(activity, 4));
            }
         }
      }

   }

   public FragmentActionRunnable(AvatarEditorActivity fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;
   }
}
