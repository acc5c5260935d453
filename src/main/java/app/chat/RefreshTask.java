package app.chat;

import android.view.ViewConfiguration;

import com.melnobex.sdk.ui.PopoEmojiPanelView;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import app.ui.GroupMemberPickerFragment;
import app.ui.GroupMuteFragment;

/**
 * A screen's repeating or one-off refresh, posted on its main-thread handler, chosen by kind.
 * Kind 18: the member picker's mute texts ("muted for N minutes") are rebuilt while the picker is
 * shown. Kind 20: the emoji panel's delete key deletes again while it is held. Kind 21: the mute
 * page's "unmute" row goes once the member's mute has run out. Kind 22: the video player's
 * controls are hidden when the screen starts.
 */
public final class RefreshTask implements Runnable {
    /** Kind 18: how often the mute texts are rebuilt, in ms (they count whole minutes; guess). */
    public static final long MUTE_TEXT_REFRESH_MS = 10_000L;

    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 18: {
                GroupMemberPickerFragment fragment = (GroupMemberPickerFragment) target;
                fragment.updatePickerItems();
                // Removed again when the picker stops.
                fragment.searchHandler.postDelayed(this, MUTE_TEXT_REFRESH_MS);
                return;
            }
            case 20: {
                PopoEmojiPanelView panel = (PopoEmojiPanelView) target;
                // Up, cancel and detach clear the flag and remove this task.
                if (panel.attached) {
                    panel.deleteEmoji();
                    panel.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
                }
                return;
            }
            case 21: {
                GroupMuteFragment fragment = (GroupMuteFragment) target;
                fragment.updateClearRow();
                long left = fragment.muteUntil - System.currentTimeMillis();
                // Runs again when the mute ends, to take the row away then.
                if (left > 0L) {
                    fragment.handler.postDelayed(this, left);
                }
                return;
            }
            case 22:
                ((PopoVideoPlayerActivity) target).playerView.hideController();
                return;
            default:
                throw new IllegalStateException("No refresh of kind " + kind);
        }
    }
}
