package app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Runnable for a ConversationSearchFragment. Kind 0 runs search(null); any other kind brings up the soft
 * keyboard for the search field.
 */
public final class InputTask implements Runnable {

    public final int kind;
    public final ConversationSearchFragment owner;

    public InputTask(ConversationSearchFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.search(null);
                break;
            default:
                // Show the soft keyboard for the search field
                ConversationSearchFragment fragment = owner;
                Context context = fragment.getContext();
                // The fragment may have no context or search field by the time this runs, so both
                // are checked.
                if(context != null && fragment.searchInput != null) {
                    InputMethodManager manager = (InputMethodManager)context.getSystemService("input_method");
                    if(manager != null) {
                        // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                        manager.showSoftInput(fragment.searchInput, 1);
                    }
                }
        }
    }
}
