package app.chat2;

import android.widget.Toast;

import com.melnobex.host.R;

import java.io.File;

import app.ui.GroupInviteFragment;
import app.ui.ToggleCallback;

/**
 * Callback shared by several actions, chosen by kind; target and payload are cast to what the
 * kind expects. Kind 12: the group invite card has been copied to the gallery (or failed) — the
 * temporary PNG in payload is deleted, the fragment may save again, and a toast says how it went.
 */
public final class MessageActionHandler implements ToggleCallback {
    public final Object target;
    public final int kind;
    public final Object payload;

    public MessageActionHandler(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onToggled(boolean success) {
        switch (kind) {
            case 12: {
                GroupInviteFragment fragment = (GroupInviteFragment) target;
                ((File) payload).delete();
                fragment.saving = false;
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.requireContext(),
                            success ? R.string.popo_image_saved : R.string.group_invite_qr_save_failed,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                throw new IllegalStateException("No save result of kind " + kind);
        }
    }
}
