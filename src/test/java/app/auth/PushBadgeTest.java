/*
 * Delivers a custom push of type badge addressed to the logged-in user's alias and checks that the
 * push agent's badge becomes the pushed count of 7.
 */
package app.auth;

import android.app.Application;

import com.melnobex.host.AppFlow;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat2.ImFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A badge push sets the app's badge. */
@RunWith(RobolectricTestRunner.class)
public class PushBadgeTest {
    @Test
    public void aBadgePushSetsTheBadge() throws Exception {
        String name = AppFlow.registerOnServer("erin", "secret123");
        AppFlow.logIn(name, "secret123");
        Application app = RuntimeEnvironment.getApplication();
        PushAgent agent = PushAgent.getInstance(app);
        // Waits for both a device token and a bound alias before delivering, because the payload's
        // account_alias must match the bound account; PushRulesTest shows that a badge naming
        // another account is ignored.
        assertTrue(AppFlow.settle(8000, () -> agent.deviceToken != null && !agent.aliases.isEmpty()));
        JSONObject custom = new JSONObject().put("type", "badge").put("badge", 7).put("account_alias", ImFacade.getCurrentUserId());
        // Custom pushes carry their payload as a JSON string under body.custom, not as a nested
        // object.
        UMessage badge = new UMessage(new JSONObject().put("display_type", "custom")
                .put("body", new JSONObject().put("custom", custom.toString())));
        assertTrue(PushAgent.deliver(app, badge));
        assertEquals(7, agent.badge);
    }
}
