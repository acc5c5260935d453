/*
 * Handles clicks in a list screen owned by a ChatSdkDispatcher, whose target is cast to
 * ItemListFragment. Action 0 loads the next page, action 1 starts the navigation activity at
 * destination 5, and every other action launches destination 6 through the fragment's result
 * launcher, so that screen's result comes back to the fragment.
 */
package app.ui;

import android.view.View;

import app.chat2.ChatSdkDispatcher;
import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class ContactActionListener implements View.OnClickListener {
    public final int action;
    public final ChatSdkDispatcher owner;

    public ContactActionListener(ChatSdkDispatcher owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The cast inside each branch throws ClassCastException if the dispatcher's target is not
        // an ItemListFragment.
        if (action == 0) {
            ItemListFragment.loadNextPage((ItemListFragment) owner.target);
            return;
        }
        ItemListFragment fragment = (ItemListFragment) owner.target;
        if (action == 1) {
            fragment.startActivity(PopoNavigationActivity.intentForDestination(fragment.requireContext(), 5));
        } else {
            // Uses resultLauncher and not startActivity, so the fragment receives the result of
            // destination 6.
            fragment.resultLauncher.launch(PopoNavigationActivity.intentForDestination(fragment.requireContext(), 6));
        }
    }
}
