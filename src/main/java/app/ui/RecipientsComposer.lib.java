// Library-only parts of app.ui.RecipientsComposer (androidx.activity EdgeToEdge API-28/29 set-up and androidx.core WindowInsetsControllerCompat.Impl* selection inlined in show(), now platform calls and WindowCompat.getInsetsController),
// moved out of the build: the real androidx.activity / androidx.core jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 418-418: EdgeToEdgeApi28 outline: display-cutout mode short edges
                    Z.a_2.q(window);

// first-commit lines 421-422: EdgeToEdgeApi29 outlines: status and navigation bar contrast not enforced
                    c0.b_2.t(window);
                    c0.b_2.C(window);

// first-commit lines 430-444: WindowInsetsControllerCompat(window, decorView): SoftwareKeyboardControllerCompat and the per-SDK Impl choice, then setAppearanceLightStatusBars(false) / setAppearanceLightNavigationBars(darkForeground) under their inlined names
            A0.c_2 keyboardController = new A0.c_2(decorView);
            // The controller class depends on the SDK level. SDK 30 to 34 and SDK below 23 share
            // one class but pass different last arguments.
            android.support.v4.media.session.b_2 windowInsetsController =
                    Build.VERSION.SDK_INT >= 35
                            ? new b0.t0_2(window, keyboardController, 1)
                            : Build.VERSION.SDK_INT >= 30
                            ? new b0.p0_2(window, keyboardController, 1)
                            : Build.VERSION.SDK_INT >= 26
                            ? new b0.r0_2(window, keyboardController, 0)
                            : Build.VERSION.SDK_INT >= 23
                            ? new b0.q0_2(window, keyboardController, 0)
                            : new b0.p0_2(window, keyboardController, 0);
            windowInsetsController.I(false);
            windowInsetsController.H(darkForeground);
