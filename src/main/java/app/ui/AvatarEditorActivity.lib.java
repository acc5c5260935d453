// Library-only parts of app.ui.AvatarEditorActivity (androidx.core WindowInsetsControllerCompat(window, view) Impl choice inlined in onCreate's window set-up, now WindowCompat.getInsetsController),
// moved out of the build: the real androidx.core jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 25-29: imports of SoftwareKeyboardControllerCompat and the WindowInsetsControllerCompat.Impl* classes under inlined names
import decor.DecorHolder;
import insets.InsetsController23;
import insets.InsetsController26;
import insets.InsetsController30;
import insets.InsetsController35;

// first-commit lines 122-139: onCreate(): WindowInsetsControllerCompat(window, decorView) internals, then setAppearanceLightStatusBars(false) / setAppearanceLightNavigationBars(false) under their inlined names
        DecorHolder decorHolder = new DecorHolder(decorView);
        // The controller class is picked by SDK tier. The third argument is 1 from API 30 and 0
        // below.
        int controllerSdk = Build.VERSION.SDK_INT;
        android.support.v4.media.session.b_2 barController;
        if (controllerSdk >= 35) {
            barController = new InsetsController35(barWindow, decorHolder, 1);
        } else if (controllerSdk >= 30) {
            barController = new InsetsController30(barWindow, decorHolder, 1);
        } else if (controllerSdk >= 26) {
            barController = new InsetsController26(barWindow, decorHolder, 0);
        } else if (controllerSdk >= 23) {
            barController = new InsetsController23(barWindow, decorHolder, 0);
        } else {
            barController = new InsetsController30(barWindow, decorHolder, 0);
        }
        barController.I(false);
        barController.H(false);
