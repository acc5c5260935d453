/*
 * Click listener for the conversation search screen, with the kind choosing the action. Kind 0
 * clears the search input and refocuses it, and kind 1 sends a back press. Any other kind reruns
 * the search through restartSearch, depending on the fragment's lastError.
 */
package app.ui;

import android.view.View;

import app.chat2.ProtocolException;

public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final ConversationSearchFragment owner;

    public ClickHandler(ConversationSearchFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ConversationSearchFragment fragment = owner;
                fragment.searchInput.setText("");
                fragment.searchInput.requestFocus();
                break;
            case 1:
                this.owner.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                // Retry only for errors of category 4
                ConversationSearchFragment current = owner;
                ProtocolException error = current.lastError;
                // With no stored error, or an error of another category, the tap does nothing.
                if(error != null && error.code.category == 4) {
                    current.restartSearch();
                }
        }
    }
}
