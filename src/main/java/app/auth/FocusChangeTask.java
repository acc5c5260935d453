package app.auth;

import app.chat2.Helpers;
import app.media.AudioFocusManager;
import app.media.FocusListener;
import app.media.Player;
import app.media.PlayerControl;

public final class FocusChangeTask implements Runnable {
    public final int change;
    public final int kind;
    public final Object target;

    public FocusChangeTask(Object target, int change, int kind) {
        this.kind = kind;
        this.target = target;
        this.change = change;
    }

    @Override
    public final void run() {
        // change carries a badge count for kind 0, a permission result for kind 1 and an audio
        // focus change otherwise.
        switch (this.kind) {
            case 0:
                ((PushManager) this.target).setBadge(this.change);
                return;
            case 1:
                ((HostApiClient) this.target).handlePermissionResult(null, this.change);
                return;
            default:
                AudioFocusManager focusManager = ((FocusListener) this.target).manager;
                // getClass() throws on a null manager before any state changes.
                focusManager.getClass();
                int focusChange = this.change;
                int lossReason = 2;
                int transientReason = 1;
                // -3 only sets state 3; -2 updates the player with 0, reason 2 when play was
                // requested and 1 otherwise, then sets state 2.
                if (focusChange == -3 || focusChange == -2) {
                    if (focusChange != -2) {
                        focusManager.setFocusState(3);
                    } else {
                        PlayerControl control = focusManager.playerControl;
                        if (control != null) {
                            Player player = control.player;
                            boolean playWhenReady = player.getPlayWhenReady();
                            if (playWhenReady) {
                                transientReason = 2;
                            }
                            player.updatePlayWhenReady(0, transientReason, playWhenReady);
                        }
                        focusManager.setFocusState(2);
                    }
                } else if (focusChange != -1) {
                    if (focusChange != 1) {
                        // Values other than -3, -2, -1 and 1 are only logged.
                        Helpers.logWithTag(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                    } else {
                        // State 1 is set before the player is updated.
                        focusManager.setFocusState(1);
                        PlayerControl control = focusManager.playerControl;
                        if (control != null) {
                            Player player = control.player;
                            player.updatePlayWhenReady(1, 1, player.getPlayWhenReady());
                        }
                    }
                } else {
                    // -1 updates the player with -1, reason 2 when play was requested and 1
                    // otherwise, then abandons focus.
                    PlayerControl control = focusManager.playerControl;
                    if (control != null) {
                        Player player = control.player;
                        boolean playWhenReady = player.getPlayWhenReady();
                        if (!playWhenReady) {
                            lossReason = 1;
                        }
                        player.updatePlayWhenReady(-1, lossReason, playWhenReady);
                    }
                    focusManager.abandonFocus();
                }
                return;
        }
    }
}
