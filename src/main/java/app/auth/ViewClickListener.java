package app.auth;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.AppearanceActivity;
import com.melnobex.host.HostTextEditPage;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.PrivacyPolicyActivity;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.PopoEmojiPanelView;
import com.melnobex.sdk.ui.PopoTextEditPage;

import app.chat2.ChatSdkDispatcher;

import app.ui.AvatarEditorActivity;
import app.ui.ConversationListFragment;
import app.sdkui.ImageCache;
import app.ui.ImagePreviewDialog;
import app.ui.ItemCallback;
import app.ui.ProfileSnapshot;
import app.ui.SelectableAvatarView;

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

/**
 * One listener type is shared by many views. mode picks the action and the type target is cast to.
 * Modes 1 and 8 do the same thing for two different text edit pages.
 */
public final class ViewClickListener implements View.OnClickListener {

    public final int mode;

    public final Object target;

    public ViewClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ((AppearanceActivity) target).finish();
                return;
            case 1:
                {
                    EditText editText = ((HostTextEditPage) target).editText;
                    editText.setText("");
                    editText.requestFocus();
                    return;
                }
            case 2:
                {
                    LoginActivity activity = (LoginActivity) target;
                    activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
                    return;
                }
            case 3:
                {
                    AvatarEditorActivity editor = (AvatarEditorActivity) target;
                    String url = editor.imageUrl;
                    if (url != null) {
                        // The URL is trimmed and normalized before removal. The removal runs under
                        // ImageCache.lock.
                        String key = ImageCache.normalizeKey(url.trim());
                        synchronized (ImageCache.lock) {
                            ImageCache.entries.remove(key);
                        }
                    }
                    // The editor refreshes even when imageUrl is null.
                    editor.refresh();
                    return;
                }
            case 4:
                // Here target is a ChatSdkDispatcher, and its own target is the fragment.
                ConversationListFragment.onActionClick((ConversationListFragment) ((ChatSdkDispatcher) target).target);
                return;
            case 5:
                {
                    SelectableAvatarView row = (SelectableAvatarView) target;
                    ProfileSnapshot item = row.item;
                    DirectorySelectionSearchView searchView = row.owner;
                    ItemCallback callback = searchView.actionListener;
                    // Selection is forwarded only when the row has an item, a listener is set, and
                    // selection is enabled.
                    if (item != null && callback != null && searchView.interactionEnabled) {
                        callback.onItemSelected(item);
                    }
                    return;
                }
            case 6:
                {
                    PopoEmojiPanelView panel = (PopoEmojiPanelView) target;
                    // Clicks while the panel is busy are ignored, so reloads do not overlap.
                    if (!panel.busy) {
                        panel.reloadEmojis();
                    }
                    return;
                }
            case 7:
                ((ImagePreviewDialog) target).close();
                return;
            case 8:
                {
                    EditText editText = ((PopoTextEditPage) target).editText;
                    editText.setText("");
                    editText.requestFocus();
                    return;
                }
            case 9:
                PlayerControlsView.handleClick((PlayerControlsView) target);
                return;
            case 10:
                {
                    PlayerControlsView controlView = ((TrackChoiceAdapter) target).controlView;
                    PlayerHandle player = controlView.player;
                    // 29: command to change track selection parameters
                    if (player != null && ((PlayerBase) player).hasCommand(29)) {
                        // Copies the current parameters, clears overrides of type 1, enables type
                        // 1, and writes the result back.
                        TrackParameters parameters = ((PlayerEngine) controlView.player).getTrackParameters();
                        PlayerHandle currentPlayer = controlView.player;
                        TrackParametersBuilder builder = new TrackParametersBuilder(parameters);
                        builder.clearOverridesOfType(1);
                        builder.enableType(1);
                        TrackParameters updated = new TrackParameters(builder);
                        ((PlayerEngine) currentPlayer).setTrackParameters(updated);
                        // Row 1 of the settings adapter gets its description replaced before the
                        // window closes.
                        String string = controlView.getResources().getString(2131820650);
                        controlView.settingsAdapter.descriptions[1] = string;
                        controlView.settingsWindow.dismiss();
                    }
                    return;
                }
            case 11:
                {
                    SettingItemHolder holder = (SettingItemHolder) target;
                    RecyclerAdapter boundAdapter = holder.boundAdapter;
                    // position stays -1 when the holder has no bound adapter, is detached, or has
                    // no adapter position. In that case the settings window is simply dismissed.
                    int position = -1;
                    if (boundAdapter != null) {
                        RecyclerView recyclerView = holder.ownerRecyclerView;
                        if (recyclerView != null) {
                            RecyclerAdapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                int adapterPosition = holder.ownerRecyclerView.G(holder);
                                if (adapterPosition != -1) {
                                    // The position is made relative to holder.boundAdapter before
                                    // it is compared with 0 and 1.
                                    position = adapter.findRelativePosition(holder.boundAdapter, holder, adapterPosition);
                                }
                            }
                        }
                    }
                    PlayerControlsView controlView = holder.controlView;
                    View anchor = controlView.anchorView;
                    // Rows 0 and 1 open a sub-panel anchored at anchorView. Any other value closes
                    // the settings window.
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
                    PlayerControlsView controlView = ((TrackChoiceAdapter) target).controlView;
                    PlayerHandle player = controlView.player;
                    if (player != null && ((PlayerBase) player).hasCommand(29)) {
                        TrackParameters parameters = ((PlayerEngine) controlView.player).getTrackParameters();
                        PlayerHandle currentPlayer = controlView.player;
                        TrackParametersBuilder builder = new TrackParametersBuilder(parameters);
                        builder.clearOverridesOfType(3);
                        // -3 in two's complement has every bit set except bit 1 (value 2).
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
                    // Hide callbacks are dropped on every click. Only the two view ids start an
                    // animator.
                    manager.removeHideCallbacks();
                    if (view.getId() == 2131361929) {
                        manager.expandAnimator.start();
                    } else if (view.getId() == 2131361928) {
                        manager.collapseAnimator.start();
                    }
                    return;
                }
        }
    }
}
