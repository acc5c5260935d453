/*
 * Click handler for the notice list screen, with the action picked by the kind fixed at
 * construction: load more, ensure loaded, go back, open the QR scanner, or open friend search.
 * Kinds 1 and 2 do the same thing, as do kind 4 and every unknown kind.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.chat2.ImFacade;
import com.melnobex.host.R;
import com.melnobex.sdk.ui.PopoNavigationActivity;

public final class NoticeClickListener implements View.OnClickListener {
        public final int kind;
        public final NoticeListFragment fragment;
        public NoticeClickListener(NoticeListFragment f, int k) { fragment = f; kind = k; }
        @Override public void onClick(View v) {
            var fragment = this.fragment;
            switch (kind) {
                case 0 -> fragment.loadMore();
                case 1 -> fragment.ensureLoaded();
                case 2 -> fragment.ensureLoaded();
                case 3 -> fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                // Kind 5 is the header's scan button: the QR scanner (navigation destination 4).
                case 5 -> fragment.startActivity(PopoNavigationActivity.intentForDestination(fragment.requireContext(), 4));
                case 4 -> {
            // Opens friend search when adding friends is allowed.
            if (ImFacade.canAddFriend()) {
                // Set before navigating, even when the replacement below cannot run and only a
                // toast appears.
                fragment.pendingRefresh = true;
                var friendSearchFragment = new UsernameFragment();
                // The search replaces this fragment in its own container, so an id of NO_ID or 0
                // leaves nowhere to put it; then a toast is shown if a context is still attached.
                if (fragment.getId() != View.NO_ID && fragment.getId() != 0)
                    ViewUtils.replaceFragment(fragment.getParentFragmentManager(), fragment.getId(), friendSearchFragment, "popo-friend-search", false);
                else { var act = fragment.getContext(); if (act != null) Toast.makeText(act, R.string.friend_search_not_ready, Toast.LENGTH_SHORT).show(); }
            }
          }
                default -> {
            // Opens friend search when adding friends is allowed.
            if (ImFacade.canAddFriend()) {
                // Same flag and container rule as kind 4.
                fragment.pendingRefresh = true;
                var friendSearchFragment = new UsernameFragment();
                if (fragment.getId() != View.NO_ID && fragment.getId() != 0)
                    ViewUtils.replaceFragment(fragment.getParentFragmentManager(), fragment.getId(), friendSearchFragment, "popo-friend-search", false);
                else { var act = fragment.getContext(); if (act != null) Toast.makeText(act, R.string.friend_search_not_ready, Toast.LENGTH_SHORT).show(); }
            }
          }
            }
        }
    }
