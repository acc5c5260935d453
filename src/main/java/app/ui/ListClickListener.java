/*
 * Handles the forward screen's clicks, with one listener per ForwardFragment and mode. Most
 * actions are ignored or refused while the fragment's sending flag is set.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melnobex.host.R;

import java.util.ArrayList;

/** Click listener of the forward screen; mode selects the handled view. */
public final class ListClickListener implements View.OnClickListener {
    public final int mode;
    public final ForwardFragment owner;

    public ListClickListener(ForwardFragment owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override public final void onClick(View view) {
        switch (mode) {
            case 0: {ForwardFragment owner = this.owner;
        // Mode 0 clears the search field, focuses it and asks for the soft keyboard with flag 1
        // (SHOW_IMPLICIT).
        owner.inputField.setText("");
        owner.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) owner.requireContext().getSystemService("input_method");
        if (imm != null) imm.showSoftInput(owner.inputField, 1);
        return;}
            case 1: {ForwardFragment owner = this.owner;
        if (owner.sending) owner.showToast(R.string.forward_sending);
        else owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        return;}
            case 2: {ForwardFragment owner = this.owner;
        if (owner.sending) return;
        // Toggling either way drops the current selection, so the bar starts empty.
        owner.multiSelect = !owner.multiSelect;
        owner.selectedMap.clear();
        owner.updateSelectionBar();
        return;}
            case 3: {ForwardFragment owner = this.owner;
        // The send panel gets a copy of the selected values.
        owner.showSendPanel(new ArrayList<>(owner.selectedMap.values()));
        return;}
            default: {ForwardFragment owner = this.owner;
        if (owner.sending) return;
        // Without a session, the button binds one. Otherwise a non-blank query cancels any pending
        // search and runs immediately.
        if (owner.session == null) owner.bindSession();
        else if (!owner.query.trim().isEmpty()) { owner.cancelPendingSearch(); owner.submitQuery(); }
        return;}
        }
    }
}
