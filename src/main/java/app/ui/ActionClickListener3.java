/*
 * Handles a click on a result screen's controls: action 0 sends a back press through the hosting
 * activity's dispatcher, and any other action opens a popup menu anchored to the clicked view,
 * whose item clicks go to a PageMenuListener bound to the same fragment.
 */
package app.ui;

import android.view.View;
import android.widget.PopupMenu;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int action;
    public final QrResultFragment owner;

    public ActionClickListener3(QrResultFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: owner.requireActivity().getOnBackPressedDispatcher().onBackPressed(); break;
            default: {
                PopupMenu menu = new PopupMenu(owner.requireContext(), v);
                // Web results get items with ids 1, 2 and 3 in that order, while other results get
                // only id 2, so id 2 must be handled in both cases.
                if (owner.isWebResult) {
                    menu.getMenu().add(0, 1, 0, 2131821213);
                    menu.getMenu().add(0, 2, 1, 2131821210);
                    menu.getMenu().add(0, 3, 2, 2131821211);
                } else {
                    menu.getMenu().add(0, 2, 0, 2131821208);
                }
                menu.setOnMenuItemClickListener(new PageMenuListener(owner));
                menu.show();
            }
        }
    }
}
