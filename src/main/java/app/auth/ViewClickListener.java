/*
 * One click listener reused across screens, where mode chooses both the action and the type that
 * target is cast to. The actions are: closing the appearance screen, clearing either text editor,
 * opening the privacy policy from login, refreshing an avatar, polling the conversation list,
 * selecting a directory search result, deleting an emoji, or loading a preview image. A mode
 * outside 0 to 8 does nothing, and a target of the wrong type for its mode throws
 * ClassCastException.
 */
package app.auth;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import app.ui.ImageCache;
import app.ui.ImagePreviewDialog;
import app.ui.ItemCallback;
import app.ui.ProfileSnapshot;
import app.ui.SelectableAvatarView;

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
                    EditText editText = ((HostTextEditPage) target).input;
                    // Clears the input and returns focus to it so the user can keep typing.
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
                    String url = editor.avatarUrl;
                    if (url != null) {
                        // The cache key is the trimmed URL normalized by ImageCache, and the entry
                        // is removed under MEMORY_LOCK, which guards entries, before the reload.
                        String key = ImageCache.normalizeKey(url.trim());
                        synchronized (ImageCache.MEMORY_LOCK) {
                            ImageCache.entries.remove(key);
                        }
                    }
                    // The editor reloads even when avatarUrl is null.
                    editor.reloadAvatar();
                    return;
                }
            case 4:
                // The ChatSdkDispatcher's own target is the fragment to poll.
                ConversationListFragment.pollRefresh((ConversationListFragment) ((ChatSdkDispatcher) target).target);
                return;
            case 5:
                {
                    SelectableAvatarView row = (SelectableAvatarView) target;
                    ProfileSnapshot item = row.item;
                    DirectorySelectionSearchView searchView = row.owner;
                    ItemCallback callback = searchView.actionListener;
                    // Selection needs a bound item, a registered callback and interaction enabled
                    // on the owning search view; otherwise the click is ignored.
                    if (item != null && callback != null && searchView.interactionEnabled) {
                        callback.onItemSelected(item);
                    }
                    return;
                }
            case 6:
                {
                    PopoEmojiPanelView panel = (PopoEmojiPanelView) target;
                    // A click that ends a held press was handled by the press; others delete once.
                    if (!panel.pendingUpdate) {
                        panel.deleteEmoji();
                    }
                    return;
                }
            case 7:
                ((ImagePreviewDialog) target).loadImage();
                return;
            case 8:
                {
                    EditText editText = ((PopoTextEditPage) target).input;
                    editText.setText("");
                    editText.requestFocus();
                    return;
                }
        }
    }
}
