/*
 * Checks the appearance screen's theme choice. Tapping a mode writes it under the
 * "host.appearance" key of the "host.appearance" preferences, sets AppCompat's default night mode
 * at once, and moves the selection marker. Other tests seed the stored value and rerun
 * Application.onCreate to see it applied at start, and map ThemeModes constants to their stored
 * strings and back. One test measures the window background's luminance to confirm the page is
 * really drawn dark or light. No server or login is needed here.
 */
package com.melnobex.host;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;

import app.ui.ThemeModes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Choosing the theme mode: stored, applied at once, and applied again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest {
    @Test
    public void choosingDarkStoresAndAppliesIt() {
        ActivityController<AppearanceActivity> screen = Robolectric.buildActivity(AppearanceActivity.class).setup();
        // With nothing chosen yet in this test this marker is visible; it must hide once dark is
        // chosen.
        assertEquals(View.VISIBLE, screen.get().findViewById(2131361865).getVisibility());
        screen.get().findViewById(2131361858).performClick();
        assertEquals("dark", RuntimeEnvironment.getApplication().getSharedPreferences("host.appearance", 0)
                .getString("host.appearance", null));
        // The night mode has already changed when the click returns, before any looper time
        // passes.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Settling lets the UI work posted by the change run before the markers are read.
        AppFlow.settle(200);
        AppearanceActivity shown = screen.get();
        assertEquals("the marker moves to dark", View.VISIBLE, shown.findViewById(2131361859).getVisibility());
        assertEquals(View.GONE, shown.findViewById(2131361865).getVisibility());
    }

    @Test
    public void theStoredModeIsAppliedAtStart() {
        startWithStored("light");
        // A stored "light" maps to MODE_NIGHT_NO once onCreate has read it.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void modesMapToStoredValuesAndBack() {
        assertEquals("system", ThemeModes.toValue(ThemeModes.MODE_SYSTEM));
        assertEquals("light", ThemeModes.toValue(ThemeModes.MODE_LIGHT));
        assertEquals("dark", ThemeModes.toValue(ThemeModes.MODE_DARK));
        // "sepia" matches no mode, so reading it back tests the fallback.
        RuntimeEnvironment.getApplication().getSharedPreferences("host.appearance", 0).edit()
                .putString("host.appearance", "sepia").commit();
        assertEquals("an unknown value follows the system", ThemeModes.MODE_SYSTEM,
                ThemeModes.getThemeMode(RuntimeEnvironment.getApplication()));
    }

    /** A stored 深色 draws the page dark at start; 跟随系统 draws it light again, and 深色 dark again. */
    @Test
    public void darkDrawsADarkPageAtStartAndWhenChosen() {
        startWithStored("dark");
        ActivityController<AppearanceActivity> screen = Robolectric.buildActivity(AppearanceActivity.class).setup();
        // Luminance runs from 0 for black to 1 for white; below 0.5 counts as a dark page, above
        // as a light one.
        assertTrue("dark at start", pageLuminance(screen.get()) < 0.5);
        screen.get().findViewById(2131361864).performClick();
        AppFlow.settle(200);
        // Robolectric's default configuration is not in night mode, so following the system gives
        // a light page.
        assertTrue("light when following the (light) system", pageLuminance(screen.get()) > 0.5);
        screen.get().findViewById(2131361858).performClick();
        AppFlow.settle(200);
        assertTrue("dark after 深色", pageLuminance(screen.get()) < 0.5);
    }

    /** The app starts (following the system until then) with this appearance value stored. */
    private static void startWithStored(String value) {
        // commit, unlike apply, writes synchronously, so the value is in place when onCreate reads
        // it below.
        RuntimeEnvironment.getApplication().getSharedPreferences("host.appearance", 0).edit()
                .putString("host.appearance", value).commit();
        // Resetting to follow-system first means any other mode seen afterwards came from onCreate
        // reading the stored value, not from an earlier test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static double pageLuminance(AppearanceActivity page) {
        // The decor view's background is cast to ColorDrawable to read its single color.
        return ColorUtils.calculateLuminance(((ColorDrawable) page.getWindow().getDecorView().getBackground()).getColor());
    }
}
