/*
 * Text field for a DirectorySelectionSearchView that lets the view intercept deletions: the first
 * Backspace press goes to handleBackspace, and each input connection is wrapped in
 * MentionInputConnection with mode 0.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

import androidx.appcompat.widget.AppCompatEditText;

public final class DirectorySearchEditText extends AppCompatEditText {
    public final DirectorySelectionSearchView view;

    public DirectorySearchEditText(DirectorySelectionSearchView view, Context context) {
        super(context, null);
        this.view = view;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A null connection means the field takes no input, so there is nothing to wrap.
        if (connection == null) {
            return null;
        }
        return new MentionInputConnection(this, connection, 0);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held-down key repeats skip the handler and delete text normally, and so does a press the
        // view does not handle.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getRepeatCount() == 0
                && DirectorySelectionSearchView.handleBackspace(view)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
