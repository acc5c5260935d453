/*
 * When its window regains focus, it calls the fragment's unregisterFocusListener and then posts an
 * EditTextRunnable with argument 2 to the EditText. Losing focus does nothing.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.EditText;

public final class EditTextFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final ConversationFragment fragment;
    public final EditText editText;

    public EditTextFocusListener(ConversationFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        ConversationFragment fragment = this.fragment;
        if (hasFocus) {
            fragment.unregisterFocusListener();
            EditText editText = this.editText;
            editText.post(new EditTextRunnable(fragment, editText, 2));
        }
    }
}
