// Library-only parts of com.melnobex.sdk.ui.PopoCallActivity (androidx.core WindowInsetsControllerCompat(window, view) Impl choice inlined in onCreate's window set-up, now WindowCompat.getInsetsController),
// moved out of the build: the real androidx.core jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 20-20: import of WindowInsetsControllerCompat.Impl under its inlined name
import android.support.v4.media.session.b_2;

// first-commit lines 33-38: imports of SoftwareKeyboardControllerCompat and the WindowInsetsControllerCompat.Impl* classes under inlined names
import app.image.TransitionSession;

import viewcompat.InsetsControllerApi23;
import viewcompat.InsetsControllerApi26;
import viewcompat.InsetsControllerApi35;
import viewcompat.InsetsControllerBase;

// first-commit lines 140-155: onCreate(): WindowInsetsControllerCompat(window, decorView) internals, then setAppearanceLightStatusBars(false) / setAppearanceLightNavigationBars(false) under their inlined names
        TransitionSession keyboardController = new TransitionSession(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        b_2 insetsController;
        if (sdkInt >= 35) {
            insetsController = new InsetsControllerApi35(window, keyboardController, 1);
        } else if (sdkInt >= 30) {
            insetsController = new InsetsControllerBase(window, keyboardController, 1);
        } else if (sdkInt >= 26) {
            insetsController = new InsetsControllerApi26(window, keyboardController, 0);
        } else if (sdkInt >= 23) {
            insetsController = new InsetsControllerApi23(window, keyboardController, 0);
        } else {
            insetsController = new InsetsControllerBase(window, keyboardController, 0);
        }
        insetsController.I(false);
        insetsController.H(false);
