/*
 * Checks that after login the push agent binds the current IM user id as its only im_user alias
 * and that the id is recorded as bound_alias in the umeng_push preferences. It then checks that
 * logging out from the profile tab removes both.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.R;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Set;

import app.chat2.ImFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Push starts with the token's config; the logged-in user's alias is bound, and unbound at logout. */
@RunWith(RobolectricTestRunner.class)
public class PushAliasTest {
    @Test
    public void loggingInBindsTheAliasAndLoggingOutUnbindsIt() throws Exception {
        String name = AppFlow.registerOnServer("dave", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        Application app = RuntimeEnvironment.getApplication();
        PushAgent agent = PushAgent.getInstance(app);
        // The im_user alias set must be exactly the current user id, so an alias left over from
        // another account fails this check.
        assertTrue("the alias is bound", AppFlow.settle(8000, () -> ImFacade.getCurrentUserId() != null
                && Collections.singleton(ImFacade.getCurrentUserId()).equals(agent.aliases.get("im_user"))));
        String userId = ImFacade.getCurrentUserId();
        assertEquals(userId, app.getSharedPreferences("umeng_push", 0).getString("bound_alias", ""));

        main.get().findViewById(R.id.tab_me).performClick();
        // Gives the profile tab up to a second to add its logout view; the result is not asserted,
        // so a missing view fails at the click below.
        AppFlow.settle(1000, () -> main.get().findViewById(R.id.profile_logout) != null);
        main.get().findViewById(R.id.profile_logout).performClick();
        // Logout may ask for confirmation in either a framework or an AppCompat AlertDialog; the
        // positive button of whichever one is showing is pressed, and nothing is pressed when
        // neither is shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (confirm instanceof androidx.appcompat.app.AlertDialog && confirm.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Unbound accepts either no im_user entry or an empty set, together with an empty
        // bound_alias.
        assertTrue("the alias is unbound", AppFlow.settle(5000, () -> {
            Set<String> bound = agent.aliases.get("im_user");
            return (bound == null || bound.isEmpty()) && "".equals(app.getSharedPreferences("umeng_push", 0).getString("bound_alias", ""));
        }));
    }
}
