package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.view.GestureDetector;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

/**
 * Gestures over the selection row of a picker (kind 0): a tap anywhere on the row puts the cursor
 * in the search field and opens the keyboard, unless the row is disabled. Taps are not consumed,
 * so chips still get their clicks.
 */
public final class ChipGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final DirectorySelectionSearchView view;

    public ChipGestureListener(int kind, DirectorySelectionSearchView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        DirectorySelectionSearchView view = this.view;
        if (!view.interactionEnabled || view.searchInput.hasFocus()) {
            return false;
        }
        view.searchInput.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.showSoftInput(view.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }
}
