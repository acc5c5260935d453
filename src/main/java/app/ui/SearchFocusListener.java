/*
 * Clears the search view's pending removal whenever the watched view loses focus; gaining focus
 * does nothing.
 */
package app.ui;

import android.view.View;

import com.melnobex.sdk.ui.DirectorySelectionSearchView;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final DirectorySelectionSearchView searchView;

    public SearchFocusListener(DirectorySelectionSearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            searchView.clearPendingRemoval();
        }
    }
}
