// Library-only parts of app.ui.BaseAvatarCropActivity (androidx.core WindowInsetsControllerCompat(window, view) Impl choice inlined in onCreate's window set-up, now WindowCompat.getInsetsController),
// moved out of the build: the real androidx.core jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 14-14: import of SoftwareKeyboardControllerCompat under its inlined name
import app.adapter.ViewBridge;

// first-commit lines 20-23: imports of the WindowInsetsControllerCompat.Impl* classes under inlined names
import app.view.InsetsControllerApi23;
import app.view.InsetsControllerApi26;
import app.view.InsetsControllerApi35;
import app.view.InsetsControllerImpl;

// first-commit lines 61-78: onCreate(): WindowInsetsControllerCompat(window, decorView) internals, then setAppearanceLightStatusBars(false) / setAppearanceLightNavigationBars(false) under their inlined names
    ViewBridge bridge = new ViewBridge(decorView);
    int sdk = Build.VERSION.SDK_INT;
    android.support.v4.media.session.b_2 controller;
    // Checks run from the newest API level down, so each device gets the highest matching
    // controller.
    if (sdk >= 35) {
      controller = new InsetsControllerApi35(window, bridge, 1);
    } else if (sdk >= 30) {
      controller = new InsetsControllerImpl(window, bridge, 1);
    } else if (sdk >= 26) {
      controller = new InsetsControllerApi26(window, bridge, 0);
    } else if (sdk >= 23) {
      controller = new InsetsControllerApi23(window, bridge, 0);
    } else {
      controller = new InsetsControllerImpl(window, bridge, 0);
    }
    controller.I(false);
    controller.H(false);
