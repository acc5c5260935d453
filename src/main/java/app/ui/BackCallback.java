package app.ui;

import androidx.activity.OnBackPressedCallback;

import com.melnobex.sdk.ui.PopoCallActivity;

/**
 * Back handling of app screens and sheets, chosen by kind. Kind 1: the avatar crop screen closes,
 * unless a crop is being saved. Kind 2: the avatar editor closes, unless the avatar is being saved.
 * Kind 3: the call screen goes to the background and the call goes on. Kind 5: the remark editor
 * leaves its page. Kind 6: the group text editor closes. Kind 7: the RecipientsComposer sheet
 * closes on back, unless it is sending (then back is switched off by the sheet itself).
 */
public final class BackCallback extends OnBackPressedCallback {
    public final int kind;
    public final Object target;

    /**
     * The screens' callbacks (kinds 1, 2, 3, 5, 6): each screen registers it once and nothing turns
     * it on later, so it starts on unless startDisabled (every screen passes false).
     */
    public BackCallback(int kind, Object target, boolean startDisabled) {
        super(!startDisabled);
        this.kind = kind;
        this.target = target;
    }

    public BackCallback(int kind, Object target) {
        this(kind, target, false);
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                BaseAvatarCropActivity activity = (BaseAvatarCropActivity) target;
                // As the cancel button, which is off while a crop is being saved.
                if (!activity.processing) {
                    activity.finish();
                }
                return;
            }
            case 2: {
                AvatarEditorActivity activity = (AvatarEditorActivity) target;
                if (!activity.saving) {
                    activity.finish();
                }
                return;
            }
            case 3:
                ((PopoCallActivity) target).moveTaskToBack(true);
                return;
            case 5:
                ((RemarkEditFragment) target).getParentFragmentManager().popBackStack();
                return;
            case 6:
                ((GroupEditFragment) target).closeEditor();
                return;
            case 7: {
                RecipientsComposer composer = (RecipientsComposer) target;
                if (!composer.sending) {
                    composer.hideAnimated();
                }
                return;
            }
            default:
                throw new IllegalStateException("No back handling of kind " + kind);
        }
    }
}
