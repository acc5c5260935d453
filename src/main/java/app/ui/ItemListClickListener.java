/*
 * Routes clicks from the item list screen by kind: 0 passes the owner and clicked view to
 * ViewUtils.showMenu, 1 starts the navigation activity for destination 2, and every other kind
 * calls requestRefresh(false).
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class ItemListClickListener implements View.OnClickListener {
    public final int kind;
    public final ItemListFragment owner;

    public ItemListClickListener(ItemListFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ViewUtils.showMenu(this.owner, view);
                break;
            case 1:
                androidx.fragment.app.Fragment fragment = this.owner;
                fragment.startActivity(PopoNavigationActivity.intentForDestination(fragment.requireContext(), 2));
                break;
            case 2:
                this.owner.requestRefresh(false);
                break;
            // Kinds beyond 2 fall through to the same refresh as kind 2.
            default:
                this.owner.requestRefresh(false);
       }

   }
}
