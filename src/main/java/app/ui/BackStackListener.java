package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PopoNavigationActivity;

/**
 * Watches the back stack of PopoNavigationActivity. Once the sub-pages over the root chat are gone
 * (the @mention picker among them), the chat may open the picker again and its back handling
 * follows its panels.
 */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final PopoNavigationActivity activity;

    public BackStackListener(PopoNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment root = manager.findFragmentById(R.id.popo_navigation_root);
        if (!(root instanceof ConversationFragment)) {
            return;
        }
        ConversationFragment chat = (ConversationFragment) root;
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            if ("popo-group-member-picker".equals(manager.getBackStackEntryAt(i).getName())) {
                return;
            }
        }
        chat.mentionPickerOpen = false;
        chat.updateBackCallback();
    }
}
