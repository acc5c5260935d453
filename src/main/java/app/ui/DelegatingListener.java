/*
 * Forwards list item taps to the share screen's accept handler. Long presses return false, so they
 * are left unhandled.
 */
package app.ui;

import app.chat2.ForwardTarget;

public final class DelegatingListener implements ActionCallback {
   public final ShareFragment delegate;

   @Override
   public void onItemClicked(ForwardTarget target) {
      this.delegate.accept(target);
   }

   @Override
   public boolean onItemLongClicked(ForwardTarget target) {
      return false;
   }

   public DelegatingListener(ShareFragment delegate) {
      this.delegate = delegate;
   }
}
