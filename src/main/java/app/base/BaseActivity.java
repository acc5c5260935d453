package app.base;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Common base of the app's activities. It is an AppCompatActivity because the screens show AppCompat
 * dialogs and host fragments, and the privacy consent gate takes it as its parameter. The three
 * members below are the names the subclasses call these AppCompat services by.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The fragment manager of this activity; MainActivity and PopoNavigationActivity switch their
     * pages through it.
     */
    public final FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * The back-press dispatcher; screens that intercept back add their callbacks to it.
     */
    public final OnBackPressedDispatcher getBackDispatcher() {
        return getOnBackPressedDispatcher();
    }

    /**
     * Registers for an activity result with the callback first, the order the callers pass them
     * in. It must run before the activity is started, like registerForActivityResult.
     */
    public final <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultCallback<O> callback,
            ActivityResultContract<I, O> contract) {
        return registerForActivityResult(contract, callback);
    }
}
