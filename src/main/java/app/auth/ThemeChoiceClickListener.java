/*
 * Saves and applies the theme choice picked on the appearance screen; only mode 0 is handled, and
 * other modes do nothing.
 */
package app.auth;

import android.view.View;

import com.melnobex.host.AppearanceActivity;

import app.ui.ThemeModes;

public final class ThemeChoiceClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;
    public final int index;

    public ThemeChoiceClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                {
                    AppearanceActivity activity = (AppearanceActivity) target;
                    // Picking the mode already active does nothing. Otherwise the string form of
                    // index is stored under host.appearance, the theme is applied, and the
                    // activity is recreated so its views are rebuilt with the new theme.
                    if (index != ThemeModes.getThemeMode(activity)) {
                        activity.getApplicationContext().getSharedPreferences("host.appearance", 0).edit()
                                .putString("host.appearance", ThemeModes.toValue(index)).apply();
                        ThemeModes.applyTheme(activity, index, null);
                        activity.recreate();
                    }
                    return;
                }
        }
    }
}
