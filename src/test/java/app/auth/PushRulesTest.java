/*
 * Tests PushManager directly on a plain Application with consent given, so no login or server is
 * involved. It covers badge clamping, ignoring a badge for an account other than the configured
 * alias, dropping call pushes that fail to parse or carry a bad call id, and rebinding the im_user
 * alias when the config changes. A new PushManager is made before each test, and each test reads
 * PushAgent.getInstance and the preferences directly to see what it did.
 */
package app.auth;

import android.app.Application;

import com.melnobex.host.AppFlow;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules push rests on: the badge's bounds and owner, payloads that are dropped, and alias rebinding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRulesTest {
    private Application app;
    private PushManager push;

    @Before
    public void consented() {
        app = RuntimeEnvironment.getApplication();
        AppFlow.giveConsent();
        push = new PushManager(app);
    }

    private static PushConfig config(String appKey, String alias) {
        // Builds an enabled config with the given app key and alias; the alias type is always
        // im_user, which is the key bound() reads.
        return new PushConfig(true, appKey, "secret", "official", "im_user", alias);
    }

    private static UMessage custom(JSONObject payload) throws Exception {
        return new UMessage(new JSONObject().put("display_type", "custom")
                .put("body", new JSONObject().put("custom", payload.toString())));
    }

    private boolean bound(String alias) {
        // Bound means the agent's im_user set holds exactly this alias and the preferences record
        // it as bound_alias.
        return Collections.singleton(alias).equals(PushAgent.getInstance(app).aliases.get("im_user"))
                && alias.equals(app.getSharedPreferences("umeng_push", 0).getString("bound_alias", ""));
    }

    @Test
    public void theBadgeStaysWithin0And100() {
        // 250 is cut to 100, and -5 is raised to 0.
        push.setBadge(250);
        assertEquals(100, PushAgent.getInstance(app).badge);
        push.setBadge(-5);
        assertEquals(0, PushAgent.getInstance(app).badge);
    }

    @Test
    public void aBadgeForAnotherAccountIsIgnored() throws Exception {
        push.config = config("key", "u1");
        push.setBadge(3);
        // The payload names u2 while the config's alias is u1, so the badge stays at 3; the same
        // payload naming u1 sets it to 9.
        PushManager.applyBadge(push, custom(new JSONObject().put("type", "badge").put("badge", 9).put("account_alias", "u2")));
        assertEquals(3, PushAgent.getInstance(app).badge);
        PushManager.applyBadge(push, custom(new JSONObject().put("type", "badge").put("badge", 9).put("account_alias", "u1")));
        assertEquals(9, PushAgent.getInstance(app).badge);
    }

    @Test
    public void badCallPayloadsAreDropped() throws Exception {
        push.config = config("key", "u1");
        // A call string that is not JSON makes extractCall return null.
        UMessage broken = new UMessage(new JSONObject().put("body", new JSONObject())
                .put("extra", new JSONObject().put("type", "call").put("call", "{not json")));
        assertNull(PushManager.extractCall(broken));
        JSONObject call = new JSONObject().put("call_id", "not-a-call-id").put("version", 1).put("status", "ringing");
        // A call_id like not-a-call-id is not stored, so pending_calls keeps its default; the
        // 32-character hex id used next is stored.
        push.handleCall(custom(new JSONObject().put("type", "call").put("call", call)), 60000);
        // settle(100) gives the handling a short time to run before the preferences are read.
        AppFlow.settle(100);
        assertEquals("[]", app.getSharedPreferences("call_push", 0).getString("pending_calls", "[]"));
        call.put("call_id", "0123456789abcdef0123456789abcdef");
        push.handleCall(custom(new JSONObject().put("type", "call").put("call", call)), 60000);
        AppFlow.settle(100);
        assertTrue(app.getSharedPreferences("call_push", 0).getString("pending_calls", "").contains("0123456789abcdef"));
    }

    @Test
    public void anotherAccountsAliasReplacesTheBoundOne() {
        // A config for a second alias replaces the first, because bound() requires the set to hold
        // exactly the new alias.
        push.applyConfig(config("key", "u-first"));
        assertTrue(AppFlow.settle(3000, () -> bound("u-first")));
        push.applyConfig(config("key", "u-second"));
        assertTrue(AppFlow.settle(3000, () -> bound("u-second")));
    }

    @Test
    public void aNewAppKeyUnbindsTheAlias() {
        push.applyConfig(config("key", "u-third"));
        assertTrue(AppFlow.settle(3000, () -> bound("u-third")));
        // A different app key leaves the config invalid, and the alias is removed from both the
        // agent and the preferences.
        push.applyConfig(config("other-key", "u-third"));
        assertFalse(push.config.isValid());
        assertTrue(AppFlow.settle(3000, () -> !PushAgent.getInstance(app).aliases.get("im_user").contains("u-third")
                && "".equals(app.getSharedPreferences("umeng_push", 0).getString("bound_alias", ""))));
    }
}
