package app.ui;

import android.view.View;

import app.chat2.FragmentHolder;
import com.melnobex.sdk.ui.PopoNavigationActivity;

/**
 * Action 0 retries the load. Action 1 starts destination 5 directly. Any other value launches
 * destination 6 through `resultLauncher`, so that one returns a result.
 */
public final class ContactActionListener implements View.OnClickListener {
    public final int action;
    public final FragmentHolder owner;

    public ContactActionListener(FragmentHolder owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (action == 0) {
            // `owner.fragment` must be an `ItemListFragment`, or the cast throws.
            ItemListFragment.retryLoad((ItemListFragment) owner.fragment);
            return;
        }
        ItemListFragment fragment = (ItemListFragment) owner.fragment;
        if (action == 1) {
            fragment.W(PopoNavigationActivity.intentForDestination(fragment.S(), 5));
        } else {
            fragment.resultLauncher.a(PopoNavigationActivity.intentForDestination(fragment.S(), 6));
        }
    }
}
