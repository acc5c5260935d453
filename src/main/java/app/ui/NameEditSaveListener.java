/*
 * Handles the back and save buttons of the group edit screen. Action 0 pops the back stack. Any
 * other action checks that the screen has loaded, leaves unchanged text by popping, and otherwise
 * sends the new text through the load task with a field code chosen by editMode. pendingText
 * records the submitted value and is cleared again when the request throws.
 */
package app.ui;

import android.view.View;

import app.chat2.ProtocolException;

public final class NameEditSaveListener implements View.OnClickListener {
    public final int action;
    public final app.ui.GroupEditFragment owner;

    public NameEditSaveListener(app.ui.GroupEditFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        app.ui.GroupEditFragment edit = owner;
        if (action == 0) {
            edit.getParentFragmentManager().popBackStack();
            return;
        }
        // Save does nothing until the load task, input view, original text and a non-zero edit
        // mode are all present.
        if (edit.loadTask == null || edit.inputView == null) return;
        if (edit.originalText == null || edit.editMode == 0) return;
        String submitState = edit.getInputText();
        if (submitState.equals(edit.originalText)) {
            edit.getParentFragmentManager().popBackStack();
            return;
        }
        // Only mode 1 rejects empty text. Other modes may submit an empty value.
        if (edit.editMode == 1 && submitState.isEmpty()) return;
        try {
            edit.pendingText = submitState;
            // Example: mode 2 with "abc" calls updateProfileText(4, "abc"). Mode 1 sends code 3,
            // and every mode other than 1 or 2 sends 5.
            if (edit.editMode == 1) {
                edit.loadTask.updateProfileText(3, submitState);
            } else if (edit.editMode == 2) {
                edit.loadTask.updateProfileText(4, submitState);
            } else {
                edit.loadTask.updateProfileText(5, submitState);
            }
            edit.updateSubmitState();
        } catch (ProtocolException e) {
            // On failure the pending text is cleared, so the screen no longer shows a submit in
            // progress.
            edit.pendingText = null;
            edit.showError(e);
        }
    }
}
