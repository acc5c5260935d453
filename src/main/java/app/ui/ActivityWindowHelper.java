/*
 * Static helpers that let the call activity show over the lock screen and turn the screen on.
 */
package app.ui;

import com.melnobex.sdk.ui.PopoCallActivity;

public abstract class ActivityWindowHelper {
    public static void showWhenLocked(PopoCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(PopoCallActivity activity) {
        activity.setTurnScreenOn(true);
    }

}
