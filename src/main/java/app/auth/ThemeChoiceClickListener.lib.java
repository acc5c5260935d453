// Library-only parts of app.auth.ThemeChoiceClickListener (media3-ui PlayerControlView PlaybackSpeedAdapter click: onClick() default case),
// moved out of the build: the real media3-ui jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 8-10: imports used only by the default case

import app.player.OptionListAdapter;
import app.player.PlayerControlsView;

// first-commit lines 49-61: onClick(), default case
            default:
                {
                    OptionListAdapter adapter = (OptionListAdapter) target;
                    int selectedIndex = adapter.selectedIndex;
                    PlayerControlsView controlView = adapter.controlView;
                    // Picking the current option skips applySelection, but the settings window
                    // still closes.
                    if (index != selectedIndex) {
                        PlayerControlsView.applySelection(controlView, adapter.optionValues[index]);
                    }
                    controlView.settingsWindow.dismiss();
                    return;
                }
