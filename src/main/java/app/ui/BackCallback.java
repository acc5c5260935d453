package app.ui;

import androidx.activity.OnBackPressedCallback;

/**
 * Back handling of app screens and sheets, chosen by kind. Kind 7: the RecipientsComposer sheet
 * closes on back, unless it is sending (then back is switched off by the sheet itself).
 */
public final class BackCallback extends OnBackPressedCallback {
    public final int kind;
    public final Object target;

    public BackCallback(int kind, Object target, boolean enabled) {
        super(enabled);
        this.kind = kind;
        this.target = target;
    }

    public BackCallback(int kind, Object target) {
        this(kind, target, true);
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 7: {
                RecipientsComposer composer = (RecipientsComposer) target;
                if (!composer.sending) {
                    composer.hideAnimated();
                }
                return;
            }
        }
    }
}
