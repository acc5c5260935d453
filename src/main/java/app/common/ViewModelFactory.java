package app.common;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.ui.NoticeViewModel;

/**
 * Builds the view models of the screens that keep a session across view recreation. kind 1: the
 * contacts tab's NoticeViewModel.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final int kind;

    public ViewModelFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (kind == 1 && modelClass.isAssignableFrom(NoticeViewModel.class)) {
            return modelClass.cast(new NoticeViewModel());
        }
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }
}
