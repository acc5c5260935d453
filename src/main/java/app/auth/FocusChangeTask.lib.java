// Library-only parts of app.auth.FocusChangeTask (media3-exoplayer AudioFocusManager.handlePlatformAudioFocusChange: run() default case),
// moved out of the build: the real media3-exoplayer jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 3-8: imports used only by the default case
import app.chat2.Helpers;
import app.media.AudioFocusManager;
import app.media.FocusListener;
import app.media.Player;
import app.media.PlayerControl;


// first-commit lines 31-82: run(), default case
            default:
                /**
                 * The platform focus-change code arrives in change; the getClass call makes a null
                 * manager fail right here with a NullPointerException.
                 */
                AudioFocusManager focusManager = ((FocusListener) this.target).manager;
                focusManager.getClass();
                int focusChange = this.change;
                /**
                 * Both reasons start at their defaults and are each raised or lowered in one
                 * branch only, just before being passed to updatePlayWhenReady.
                 */
                int lossReason = 2;
                int transientReason = 1;
                /**
                 * Uses the AudioManager codes: -3 is a duckable transient loss, -2 a transient
                 * loss, -1 a permanent loss and 1 a gain.
                 */
                if (focusChange == -3 || focusChange == -2) {
                    if (focusChange != -2) {
                        // A duckable loss only records state 3 and leaves the player untouched.
                        focusManager.setFocusState(3);
                    } else {
                        PlayerControl control = focusManager.playerControl;
                        if (control != null) {
                            Player player = control.player;
                            boolean playWhenReady = player.getPlayWhenReady();
                            if (playWhenReady) {
                                // Example: focus -2 while playWhenReady is true passes (0, 2,
                                // true); while false it passes (0, 1, false).
                                transientReason = 2;
                            }
                            player.updatePlayWhenReady(0, transientReason, playWhenReady);
                        }
                        // State 2 is recorded even when no player control is attached.
                        focusManager.setFocusState(2);
                    }
                } else if (focusChange != -1) {
                    if (focusChange != 1) {
                        // Any other code, such as 2, is only logged, and neither the state nor the
                        // player changes.
                        Helpers.logWithTag(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                    } else {
                        // On gain the state is set before the player is told, so the player sees
                        // state 1 when it resumes.
                        focusManager.setFocusState(1);
                        PlayerControl control = focusManager.playerControl;
                        if (control != null) {
                            Player player = control.player;
                            player.updatePlayWhenReady(1, 1, player.getPlayWhenReady());
                        }
                    }
                } else {
                    PlayerControl control = focusManager.playerControl;
                    if (control != null) {
                        Player player = control.player;
                        boolean playWhenReady = player.getPlayWhenReady();
                        if (!playWhenReady) {
                            // A permanent loss while already paused passes reason 1 instead of 2.
                            lossReason = 1;
                        }
                        player.updatePlayWhenReady(-1, lossReason, playWhenReady);
                    }
                    // Focus is given up after the player has been told; this branch records no
                    // focus state.
                    focusManager.abandonFocus();
                }
                return;
