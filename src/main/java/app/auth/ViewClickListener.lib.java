// Library-only parts of app.auth.ViewClickListener (media3-ui PlayerControlView track/speed adapters, settings rows, overflow: onClick() cases 9-12 and default),
// moved out of the build: the real media3-ui jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 6-7: import used only by case 11

import androidx.recyclerview.widget.RecyclerView;

// first-commit lines 26-36: imports used only by cases 9-12 and default

import app.player.ControlsVisibilityManager;
import app.player.PlayerControlsView;
import app.player.SettingItemHolder;
import app.player.TrackChoiceAdapter;
import app.playback.PlayerHandle;
import app.playback.base.PlayerBase;
import app.playback.engine.PlayerEngine;
import app.playback.tracks.TrackParameters;
import app.playback.tracks.TrackParametersBuilder;
import app.recycler.RecyclerAdapter;

// first-commit lines 124-213: onClick(), cases 9-12 and default
            case 9:
                /**
                 * Case 9 hands the whole click to the controls view.
                 */
                PlayerControlsView.handleClick((PlayerControlsView) target);
                return;
            case 10:
                {
                    // Case 10 acts only when a player is attached and accepts command 29;
                    // otherwise the click does nothing and the settings window stays open.
                    PlayerControlsView controlView = ((TrackChoiceAdapter) target).controlView;
                    PlayerHandle player = controlView.player;
                    // 29: command to change track selection parameters
                    if (player != null && ((PlayerBase) player).hasCommand(29)) {
                        // The current parameters seed a builder that clears the overrides of track
                        // type 1 and enables that type; the resulting parameters go back to the
                        // player read again from the view.
                        TrackParameters parameters = ((PlayerEngine) controlView.player).getTrackParameters();
                        PlayerHandle currentPlayer = controlView.player;
                        TrackParametersBuilder builder = new TrackParametersBuilder(parameters);
                        builder.clearOverridesOfType(1);
                        builder.enableType(1);
                        TrackParameters updated = new TrackParameters(builder);
                        ((PlayerEngine) currentPlayer).setTrackParameters(updated);
                        String string = controlView.getResources().getString(2131820650);
                        // Slot 1 of the settings descriptions gets the resource text, so the
                        // settings list shows the new choice the next time it is drawn.
                        controlView.settingsAdapter.descriptions[1] = string;
                        controlView.settingsWindow.dismiss();
                    }
                    return;
                }
            case 11:
                {
                    SettingItemHolder holder = (SettingItemHolder) target;
                    RecyclerAdapter boundAdapter = holder.boundAdapter;
                    // Position stays -1 unless the holder is bound, sits in a RecyclerView that
                    // has an adapter, and has an adapter position; only then is it mapped to a
                    // position relative to the bound adapter.
                    int position = -1;
                    if (boundAdapter != null) {
                        RecyclerView recyclerView = holder.ownerRecyclerView;
                        if (recyclerView != null) {
                            RecyclerAdapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                int adapterPosition = holder.ownerRecyclerView.G(holder);
                                if (adapterPosition != -1) {
                                    position = adapter.findRelativePosition(holder.boundAdapter, holder, adapterPosition);
                                }
                            }
                        }
                    }
                    PlayerControlsView controlView = holder.controlView;
                    View anchor = controlView.anchorView;
                    // Row 0 opens the primary options panel and row 1 the secondary one, both
                    // anchored to anchorView; -1 or any other row just closes the window.
                    if (position == 0) {
                        controlView.showSettingsPanel(controlView.primaryOptionsAdapter, anchor);
                    } else if (position == 1) {
                        controlView.showSettingsPanel(controlView.secondaryOptionsAdapter, anchor);
                    } else {
                        controlView.settingsWindow.dismiss();
                    }
                    return;
                }
            case 12:
                {
                    // Case 12 uses the same command 29 guard as case 10 but works on track type 3
                    // and leaves the descriptions unchanged.
                    PlayerControlsView controlView = ((TrackChoiceAdapter) target).controlView;
                    PlayerHandle player = controlView.player;
                    if (player != null && ((PlayerBase) player).hasCommand(29)) {
                        TrackParameters parameters = ((PlayerEngine) controlView.player).getTrackParameters();
                        PlayerHandle currentPlayer = controlView.player;
                        TrackParametersBuilder builder = new TrackParametersBuilder(parameters);
                        builder.clearOverridesOfType(3);
                        // -3 is every bit set except the bit worth 2, so that bit is cleared and
                        // every other type flag is set.
                        builder.typeFlags = -3;
                        TrackParameters updated = new TrackParameters(builder);
                        ((PlayerEngine) currentPlayer).setTrackParameters(updated);
                        controlView.settingsWindow.dismiss();
                    }
                    return;
                }
            default:
                {
                    ControlsVisibilityManager manager = (ControlsVisibilityManager) target;
                    // Pending auto-hide callbacks are removed before either animation starts, so
                    // the controls are not hidden partway through it.
                    manager.removeHideCallbacks();
                    // The two view ids select the expand or the collapse animator; any other view
                    // only cancels the hide callbacks.
                    if (view.getId() == 2131361929) {
                        manager.expandAnimator.start();
                    } else if (view.getId() == 2131361928) {
                        manager.collapseAnimator.start();
                    }
                    return;
                }
