/*
 * Deferred task that shows the keyboard for an EditText. Every kind value, including unknown ones,
 * makes the same showKeyboardIfFocused call.
 */
package app.ui;

import android.widget.EditText;

public final class EditTextRunnable implements Runnable {
    public final int kind;
    public final ConversationFragment owner;
    public final EditText editText;public EditTextRunnable(ConversationFragment owner, EditText editText, int kind) { this.kind = kind; this.owner = owner; this.editText = editText; }
    @Override public final void run() {
                switch(kind){
                    case 0: owner.showKeyboardIfFocused(editText); break;
                    case 1: owner.showKeyboardIfFocused(editText); break;
                    default: owner.showKeyboardIfFocused(editText); break;
                }
            }
}
