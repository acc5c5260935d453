/*
 * Click handler that hides a RecipientsComposer with its animation. Action 0 does so only while
 * the composer is not sending; other actions hide it unconditionally.
 */
package app.ui;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public RetryClickListener(RecipientsComposer owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    public final int action;
    public final RecipientsComposer owner;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                RecipientsComposer composer = this.owner;
                // Clicks are ignored while the sending flag is set.
                if (!composer.sending) {
                    composer.hideAnimated();
                }
                return;
            default:
                this.owner.hideAnimated();
                return;
        }
    }
}
