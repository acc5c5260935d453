// Library-only parts of com.melnobex.sdk.ui.PopoVideoPlayerActivity (androidx.core WindowInsetsControllerCompat(window, view) Impl choice inlined in onCreate and onWindowFocusChanged, now WindowCompat.getInsetsController),
// moved out of the build: the real androidx.core jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 3-4: import of SoftwareKeyboardControllerCompat under its inlined name
import app.window.DecorViewController;


// first-commit lines 11-11: import used only by the inlined Impl choice
import android.os.Build;

// first-commit lines 15-15: import of WindowInsetsControllerCompat.Impl under its inlined name
import android.support.v4.media.session.b_2;

// first-commit lines 40-43: imports of the WindowInsetsControllerCompat.Impl* classes under inlined names
import app.view.BarsControllerApi23;
import app.view.BarsControllerApi26;
import app.view.BarsControllerApi35;
import app.view.BarsControllerDefault;

// first-commit lines 211-212: comment on the inlined Impl choice
        // Controller chosen by API level. onWindowFocusChanged repeats the same selection, so the
        // two must stay in step.

// first-commit lines 215-230: onCreate(): WindowInsetsControllerCompat(window, decorView) internals, then K() and x(), two zero-argument (constant-folded) controller calls
        DecorViewController decorController = new DecorViewController(decorView);
        int sdk = Build.VERSION.SDK_INT;
        b_2 barsController;
        if (sdk >= 35) {
            barsController = new BarsControllerApi35(barsWindow, decorController, 1);
        } else if (sdk >= 30) {
            barsController = new BarsControllerDefault(barsWindow, decorController, 1);
        } else if (sdk >= 26) {
            barsController = new BarsControllerApi26(barsWindow, decorController, 0);
        } else if (sdk >= 23) {
            barsController = new BarsControllerApi23(barsWindow, decorController, 0);
        } else {
            barsController = new BarsControllerDefault(barsWindow, decorController, 0);
        }
        barsController.K();
        barsController.x();

// first-commit lines 277-292: onWindowFocusChanged(): the same Impl choice and K(), x()
            DecorViewController decorController = new DecorViewController(decorView);
            int sdk = Build.VERSION.SDK_INT;
            b_2 barsController;
            if (sdk >= 35) {
                barsController = new BarsControllerApi35(window, decorController, 1);
            } else if (sdk >= 30) {
                barsController = new BarsControllerDefault(window, decorController, 1);
            } else if (sdk >= 26) {
                barsController = new BarsControllerApi26(window, decorController, 0);
            } else if (sdk >= 23) {
                barsController = new BarsControllerApi23(window, decorController, 0);
            } else {
                barsController = new BarsControllerDefault(window, decorController, 0);
            }
            barsController.K();
            barsController.x();
