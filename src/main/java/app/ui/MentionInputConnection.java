/*
 * Wraps an editor's input connection to intercept backspace from the keyboard. Mode 0 expects a
 * DirectorySearchEditText and first offers the backspace to
 * DirectorySelectionSearchView.handleBackspace. Other modes expect a MentionEditText and first try
 * to remove a whole mention at the cursor. When the handler returns true the event is consumed;
 * otherwise it passes to the wrapped connection.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.MentionEditText;

public final class MentionInputConnection extends InputConnectionWrapper {
    public final int mode;
    public final AppCompatEditText editor;

    public MentionInputConnection(AppCompatEditText editor, InputConnection baseConnection, int mode) {
        super(baseConnection, false);
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        switch (mode) {
            case 0:
                // Mode 0 intercepts any backward-only delete, while other modes intercept exactly
                // one character, so multi-character deletes pass straight through there.
                if (beforeLength > 0 && afterLength == 0
                        && DirectorySelectionSearchView.handleBackspace(((DirectorySearchEditText) editor).view)) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            default:
                if (beforeLength == 1 && afterLength == 0
                        && MentionSpan.removeMentionAtCursor((MentionEditText) editor)) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        switch (mode) {
            case 0:
                if (beforeLength > 0 && afterLength == 0
                        && DirectorySelectionSearchView.handleBackspace(((DirectorySearchEditText) editor).view)) {
                    return true;
                }
                return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            default:
                if (beforeLength == 1 && afterLength == 0
                        && MentionSpan.removeMentionAtCursor((MentionEditText) editor)) {
                    return true;
                }
                return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }
    }

    @Override
    public boolean sendKeyEvent(KeyEvent keyEvent) {
        switch (mode) {
            case 0:
                // Only a key-down of KEYCODE_DEL (67) is intercepted. Mode 0 ignores auto-repeats,
                // so holding the key triggers the handler once. Other modes allow repeats but
                // require no modifier keys.
                if (keyEvent.getAction() == 0 && keyEvent.getKeyCode() == 67 && keyEvent.getRepeatCount() == 0
                        && DirectorySelectionSearchView.handleBackspace(((DirectorySearchEditText) editor).view)) {
                    return true;
                }
                return super.sendKeyEvent(keyEvent);
            default:
                if (keyEvent.getAction() == 0 && keyEvent.getKeyCode() == 67 && keyEvent.hasNoModifiers()
                        && MentionSpan.removeMentionAtCursor((MentionEditText) editor)) {
                    return true;
                }
                return super.sendKeyEvent(keyEvent);
        }
    }
}
