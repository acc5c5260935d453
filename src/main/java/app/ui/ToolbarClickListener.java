package app.ui;

import android.view.View;
import android.widget.Toast;

import app.chat2.ImFacade;

public final class ToolbarClickListener implements View.OnClickListener {
        public final int kind;
        public final NoticeListFragment fragment;
        public ToolbarClickListener(NoticeListFragment f, int k) { fragment = f; kind = k; }
        @Override public void onClick(View v) {
            var fragment = this.fragment;
            switch (kind) {
                // Kinds 1 and 2 both call ensureLoaded.
                case 0 -> fragment.loadMore();
                case 1 -> fragment.ensureLoaded();
                case 2 -> fragment.ensureLoaded();
                case 3 -> fragment.Q().i().b();
                case 4 -> {
            // Opens friend search when adding friends is allowed.
            if (ImFacade.canAddFriend()) {
                // Set before navigating, even when only the toast is shown.
                fragment.pendingRefresh = true;
                var friendSearchFragment = new UsernameFragment();
                // A container of NO_ID or 0 shows a toast instead, and only when m() is non-null.
                if (fragment.x_3 != View.NO_ID && fragment.x_3 != 0)
                    PopoUtils.replaceFragment(fragment.o(), fragment.x_3, friendSearchFragment, "popo-friend-search", false);
                else { var act = fragment.m(); if (act != null) Toast.makeText(act, R.string.friend_search_not_ready, Toast.LENGTH_SHORT).show(); }
            }
          }
                // Any other kind repeats the kind 4 friend-search path.
                default -> {
            // Opens friend search when adding friends is allowed.
            if (ImFacade.canAddFriend()) {
                fragment.pendingRefresh = true;
                var friendSearchFragment = new UsernameFragment();
                if (fragment.x_3 != View.NO_ID && fragment.x_3 != 0)
                    PopoUtils.replaceFragment(fragment.o(), fragment.x_3, friendSearchFragment, "popo-friend-search", false);
                else { var act = fragment.m(); if (act != null) Toast.makeText(act, R.string.friend_search_not_ready, Toast.LENGTH_SHORT).show(); }
            }
          }
            }
        }
    }
