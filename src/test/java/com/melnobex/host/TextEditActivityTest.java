/*
 * Opens the text editor with an intent that carries the start value, length limit and required
 * flag, then drives its input. Whether the header's action is enabled shows if a save is allowed.
 * The checks cover the trimmed comparison with the start value, an empty required value, the
 * result handed back, and the length cap.
 */
package com.melnobex.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text editor's rules: required, changed, trimmed, and the length limit. */
@RunWith(RobolectricTestRunner.class)
public class TextEditActivityTest {
    /**
     * Every screen edits the field "nickname", which the screen returns in its result intent, as
     * the optional-value test checks.
     */
    private static TextEditActivity open(String value, int max, boolean required) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEditActivity.class).putExtra("field", "nickname")
                .putExtra("title", "t").putExtra("label", "l").putExtra("value", value).putExtra("maximum_length", max)
                .putExtra("required", required);
        return Robolectric.buildActivity(TextEditActivity.class, intent).setup().get();
    }

    /**
     * The header's action text view is the done control; its enabled state is the save check.
     */
    private static boolean doneEnabled(TextEditActivity screen) {
        return screen.page.getHeader().getActionTextView().isEnabled();
    }

    @Test
    public void anUnchangedOrEmptyRequiredValueCannotBeSaved() {
        TextEditActivity screen = open("bob", 80, true);
        assertFalse("unchanged", doneEnabled(screen));
        // " bob  " trims to "bob", which equals the start value, so the edit counts as unchanged.
        screen.input.setText(" bob  ");
        assertFalse("only outer spaces changed", doneEnabled(screen));
        screen.input.setText("   ");
        assertFalse("required", doneEnabled(screen));
        // Calling submit() directly skips the disabled button, so the required check has to reject
        // the blank value itself: it sets an error on the input and leaves the screen open.
        screen.submit();
        assertEquals(screen.getString(2131821349), String.valueOf(screen.input.getError()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anOptionalValueMayBeClearedAndIsReturnedTrimmed() {
        TextEditActivity screen = open("hello", 255, false);
        // Two spaces trim to "", which differs from "hello" and is allowed because the field is
        // optional. The result below therefore carries the empty string.
        screen.input.setText("  ");
        assertTrue(doneEnabled(screen));
        screen.page.getHeader().getActionTextView().performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("value"));
        assertEquals("nickname", shadowOf(screen).getResultIntent().getStringExtra("field"));
    }

    @Test
    public void theInputStopsAtTheMaximumLength() {
        TextEditActivity screen = open("", 80, true);
        // 100 characters go in, but only 80 are kept, matching the maximum_length extra.
        screen.input.setText("x".repeat(100));
        assertEquals(80, screen.input.length());
    }
}
