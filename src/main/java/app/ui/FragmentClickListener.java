/*
 * Click handler for GroupChatFragment. Kind 0 triggers the activity's back navigation, and every
 * other kind calls refresh.
 */
package app.ui;

import android.view.View;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final GroupChatFragment fragment;public FragmentClickListener(GroupChatFragment fragment, int kind) { this.kind = kind; this.fragment = fragment; }
    @Override public final void onClick(View source) {
            switch(kind){case 0:fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();break;case 1:fragment.refresh();break;default:fragment.refresh();break;}
        }
}
