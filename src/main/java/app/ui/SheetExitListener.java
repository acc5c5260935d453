package app.ui;

import android.view.animation.Animation;

/**
 * End of the RecipientsComposer exit animation: removes the sheet and lets its screen open a new
 * one (the forward, share and contact-card screens keep at most one sheet and refuse another while one is set).
 */
public final class SheetExitListener implements Animation.AnimationListener {
    public final RecipientsComposer composer;

    public SheetExitListener(RecipientsComposer composer) {
        this.composer = composer;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A dismiss while the animation ran has already removed the sheet.
        if (!composer.dismissing) {
            return;
        }
        composer.dismiss();
        if (composer.host instanceof ForwardFragment) {
            ForwardFragment fragment = (ForwardFragment) composer.host;
            if (fragment.sendTask == composer) {
                fragment.sendTask = null;
                fragment.pendingRecipients = null;
            }
        } else if (composer.host instanceof ShareFragment) {
            ShareFragment fragment = (ShareFragment) composer.host;
            if (fragment.dialog == composer) {
                fragment.dialog = null;
            }
        } else if (composer.host instanceof FriendPickerFragment) {
            FriendPickerFragment fragment = (FriendPickerFragment) composer.host;
            if (fragment.contactCardPopup == composer) {
                fragment.contactCardPopup = null;
            }
        }
    }
}
