package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The appearance setting: follow the system (1), always light (2) or always dark (3). The choice is
 * kept as text in the "host.appearance" preferences, written by the appearance screen and read at
 * process start, so the night mode is in force before the first activity draws.
 */
public final class ThemeModes {
    public static final int MODE_SYSTEM = 1;
    public static final int MODE_LIGHT = 2;
    public static final int MODE_DARK = 3;

    private ThemeModes() {
    }

    /**
     * The stored preference value of a mode; anything but light or dark is stored as "system".
     */
    public static String toValue(int mode) {
        return mode == MODE_LIGHT ? "light" : mode == MODE_DARK ? "dark" : "system";
    }

    /**
     * The stored mode; a missing or unknown value means follow the system.
     */
    public static int getThemeMode(Context context) {
        String value = context.getApplicationContext().getSharedPreferences("host.appearance", 0)
                .getString("host.appearance", "system");
        return "light".equals(value) ? MODE_LIGHT : "dark".equals(value) ? MODE_DARK : MODE_SYSTEM;
    }

    /**
     * Sets AppCompat's night mode for the given mode; activities pick it up when (re)created. With a
     * configuration (the application's onConfigurationChanged), a forced light or dark mode is also
     * written into the application's own resources, which otherwise follow the system setting.
     * Following the system gives those resources the system's night bit back first: AppCompat reads
     * "the system" from them, and a forced mode (or an activity sharing them) may have set it.
     */
    public static void applyTheme(Context context, int mode, Configuration config) {
        int nightMode = mode == MODE_LIGHT ? AppCompatDelegate.MODE_NIGHT_NO
                : mode == MODE_DARK ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            Resources resources = context.getApplicationContext().getResources();
            Configuration system = new Configuration(resources.getConfiguration());
            system.uiMode = (system.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            resources.updateConfiguration(system, resources.getDisplayMetrics());
        }
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
        if (config != null && nightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            Configuration forced = new Configuration(config);
            forced.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (mode == MODE_DARK ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            Resources resources = context.getApplicationContext().getResources();
            resources.updateConfiguration(forced, resources.getDisplayMetrics());
        }
    }
}
