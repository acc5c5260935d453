package app.media.codec;

import android.os.Bundle;
import android.widget.Toast;

import app.chat2.MemberEntry;
import app.chat2.ProtocolException;
import app.ui.GroupMuteFragment;

/**
 * Result of saving one member's mute from GroupMuteFragment (kind 12). Success hands the new mute
 * end to the member's profile page (fragment result "popo.group-member-mute:<group>:<member>",
 * key "popo.result.mute-until", 0 when unmuted) and closes the page; failure unlocks the page and
 * says so.
 */
public final class MuteResultCallback implements MemberMuteListener {
    public final GroupMuteFragment fragment;
    public final int durationSeconds;
    public final int kind;

    public MuteResultCallback(GroupMuteFragment fragment, int durationSeconds, int kind) {
        this.fragment = fragment;
        this.durationSeconds = durationSeconds;
        this.kind = kind;
    }

    @Override
    public void onResult(MemberEntry result) {
        GroupMuteFragment fragment = this.fragment;
        fragment.saving = false;
        // The server's member row carries the mute end; without one the end is counted from now.
        long muteUntil = durationSeconds == 0 ? 0L
                : result.member != null ? result.member.sendForbiddenUntil
                        : System.currentTimeMillis() + durationSeconds * 1000L;
        fragment.muteUntil = muteUntil;
        if (!fragment.isAdded()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("popo.result.mute-until", muteUntil);
        fragment.getParentFragmentManager().setFragmentResult(
                "popo.group-member-mute:" + fragment.groupId + ":" + fragment.memberId, bundle);
        fragment.getParentFragmentManager().popBackStack();
    }

    @Override
    public void onFailure(ProtocolException error) {
        GroupMuteFragment fragment = this.fragment;
        fragment.saving = false;
        if (!fragment.isAdded()) {
            return;
        }
        fragment.updateSaveButton();
        Toast.makeText(fragment.requireContext(), 2131821099, Toast.LENGTH_SHORT).show();
    }
}
