/*
 * Opens the text editor for one profile field, starting from its current value. Kind 0 edits the
 * nickname: required, one line, at most 80 characters. Any other kind edits the signature:
 * optional, multi-line, at most 255 characters.
 */
package app.auth;

import android.view.View;

public final class FieldEditClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileFragment owner;

    public FieldEditClickListener(ProfileFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ProfileFragment fragment = this.owner;
                ProfileFragment.startTextEdit(fragment, "nickname", 2131820675, 2131820678, fragment.profile.nickname, 80, true, false);
                return;
            }
            default: {
                ProfileFragment fragment = this.owner;
                ProfileFragment.startTextEdit(fragment, "signature", 2131820676, 2131820688, fragment.profile.signature, 255, false, true);
                return;
            }
        }
    }
}
