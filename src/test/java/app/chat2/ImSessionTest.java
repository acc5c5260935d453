/*
 * Runs the IM layer end to end after login against TestServer, driving the server through console
 * commands such as friend, send, expire and drop. Each test registers a new user and logs in
 * through AppFlow. It then waits with AppFlow.settle, which polls a condition for up to 15000 ms,
 * for unread totals, socket state or screens to change. The listener added in connect records
 * every unread total in heard. Tests also look inside ChatClient through client(). The process is
 * killed after each test.
 */
package app.chat2;

import android.app.Application;
import android.content.Intent;

import com.melnobex.host.AppFlow;
import com.melnobex.host.LoginActivity;
import com.melnobex.host.MainActivity;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.auth.LoginSessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IM layer as the app runs it after login, against the server stand-in: connect (IM token, socket, home sync),
 * realtime events, a restart from the stored session, token renewal, the session-ending errors and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSessionTest {
    private static final String PASSWORD = "secret123";
    /** Unread totals the app's listener heard, in order. */
    private final List<UnreadCounts> heard = new CopyOnWriteArrayList<>();

    @After
    public void endProcess() {
        // Ends the app process started by the test, so each test logs in again from scratch.
        AppFlow.killProcess();
    }

    private static ChatClient client() {
        // Returns null until the facade exists; otherwise its field fourth cast to ChatClient.
        return ImFacade.instance == null ? null : (ChatClient) ImFacade.instance.fourth;
    }

    private static boolean ready() {
        return AppFlow.imReady();
    }

    private UnreadCounts last() {
        // Returns null before the first total is heard, so conditions check for null before they
        // read a counter.
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }

    /** Logs in through the login screen, which waits for the IM connection. */
    private ActivityController<MainActivity> connect(String name) throws Exception {
        // The listener is added before login, so the totals from the first home sync are recorded
        // too.
        ImFacade.addListener(heard::add);
        return AppFlow.logIn(name, PASSWORD);
    }

    /** other becomes name's friend and sends one message. */
    private void messageFrom(String other, String name) throws Exception {
        // A friend request with greeting "hi", acceptance by name, then one message "hello".
        TestServer.exec("friend " + other + " " + name + " hi");
        TestServer.exec("accept " + name);
        TestServer.exec("send " + other + " " + name + " hello");
    }

    /** A console command whose failure fails the test. */
    private static String exec(String line) {
        // Turns the checked exception into an AssertionError, so online() can be called inside
        // settle conditions.
        try {
            return TestServer.exec(line);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Connects name, then a new user asks to be its friend (the notice reaches the listeners) and name accepts. */
    private String befriendConnected(String name) throws Exception {
        String other = AppFlow.registerOnServer("imo", PASSWORD);
        connect(name);
        TestServer.exec("friend " + other + " " + name + " hi");
        // The friend request raises the notice total to 1 before name accepts it.
        assertTrue("notice.updated", AppFlow.settle(15000, () -> last() != null && last().notices == 1));
        TestServer.exec("accept " + name);
        return other;
    }

    private static boolean online(String name) {
        // Finds the "users" line that contains the name with a space on each side. The user is
        // online only if that line ends with " online"; a user not listed counts as offline.
        for (String line : exec("users").split("\n")) {
            if (line.contains(" " + name + " ")) return line.endsWith(" online");
        }
        return false;
    }

    @Test
    public void logInConnectsAndSyncsHome() throws Exception {
        String name = AppFlow.registerOnServer("imc", PASSWORD);
        connect(name);
        assertTrue(online(name));
        assertTrue(ImFacade.getCurrentUserId().startsWith("u"));
        assertTrue(ImFacade.canSendImage());
        assertTrue(ImFacade.getMediaLimit(MessageType.IMAGE) > 0);
        // A new user's first home sync reports zero messages and zero notices.
        assertTrue(AppFlow.settle(15000, () -> last() != null));
        assertEquals(0, last().messages);
        assertEquals(0, last().notices);
    }

    @Test
    public void eventsFromAnotherUserReachTheListeners() throws Exception {
        String name = AppFlow.registerOnServer("ime", PASSWORD);
        String other = befriendConnected(name);
        TestServer.exec("send " + other + " " + name + " hello");
        // message.created raises the unread total to 1, and the cached home then holds one
        // conversation.
        assertTrue("message.created", AppFlow.settle(15000, () -> last().messages == 1));
        assertEquals(1, client().homeCache.load().conversations.size());
    }

    @Test
    public void aMessageTheHomeAnswerCountedIsNotCountedAgain() throws Exception {
        String name = AppFlow.registerOnServer("imh", PASSWORD);
        String other = befriendConnected(name);
        // After acceptance the notice total falls back from 1 to 0.
        assertTrue(AppFlow.settle(15000, () -> last().notices == 0));
        // The realtime thread is held, as on a loaded machine, so a home answer counting the message lands first.
        CountDownLatch held = new CountDownLatch(1);
        // A task with delay 0 blocks the scheduler thread until held is counted down, so the
        // realtime event for the message waits behind it.
        Schedulers2.scheduler.schedule(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        }, 0L);
        // The send reply is JSON; its event_id identifies the realtime event checked below.
        String eventId = new JSONObject(TestServer.exec("send " + other + " " + name + " hello")).getString("event_id");
        // The home answer counts the message first while the event is still held.
        client().refreshHome();
        assertTrue("home answer", AppFlow.settle(15000, () -> last().messages == 1));
        // Releases the thread; the event then shows up in pendingAcks, which is read under
        // client().lock.
        held.countDown();
        assertTrue("message.created", AppFlow.settle(15000, () -> {
            synchronized (client().lock) {
                return client().pendingAcks.containsKey(eventId);
            }
        }));
        // An empty task queued behind the event has run, which shows the event's work has
        // finished.
        CountDownLatch applied = new CountDownLatch(1);
        Schedulers2.scheduler.schedule(applied::countDown, 0L);
        assertTrue(AppFlow.settle(15000, () -> applied.getCount() == 0));
        // Runs the callbacks posted to the main looper, so any second count would have reached the
        // listener.
        ShadowLooper.idleMainLooper();
        // Still 1, and the cached home agrees: the event did not count the message a second time.
        assertEquals(1, last().messages);
        assertEquals(1, client().homeCache.load().unreadMessages);
    }

    @Test
    public void droppedSocketReconnects() throws Exception {
        String name = AppFlow.registerOnServer("imd", PASSWORD);
        connect(name);
        // ready means the home is synced; the server closes only a socket it has authenticated
        assertTrue("socket up", AppFlow.settle(15000, () -> online(name)));
        // The server closes the socket. The test waits for the user to go offline, then for online
        // and ready again.
        TestServer.exec("drop " + name);
        assertTrue("socket closed", AppFlow.settle(15000, () -> !online(name)));
        assertTrue("socket back", AppFlow.settle(15000, () -> online(name) && ready()));
    }

    @Test
    public void restartRestoresTheSessionFromTheCache() throws Exception {
        String name = AppFlow.registerOnServer("imr", PASSWORD);
        String other = AppFlow.registerOnServer("imo", PASSWORD);
        ActivityController<MainActivity> main = connect(name);
        messageFrom(other, name);
        assertTrue(AppFlow.settle(15000, () -> last().messages == 1));
        // Destroys the screen, lets pending work settle for 1500 ms, then kills the process while
        // the cached total is 1.
        main.pause().stop().destroy();
        AppFlow.settle(1500);
        AppFlow.killProcess();
        // Read on another device meanwhile: the server's total (0) now differs from the cached one (1).
        TestServer.exec("login " + name + " " + PASSWORD);
        TestServer.exec("read " + name + " " + other);

        List<Integer> seen = new CopyOnWriteArrayList<>();
        ImFacade.addListener(u -> seen.add(u.messages));
        Application app = RuntimeEnvironment.getApplication();
        // Calling onCreate again and building MainActivity restarts the app from the stored
        // session without logging in.
        app.onCreate();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppFlow.settle(15000, () -> ready() && seen.contains(0)));
        // Exactly two totals are heard: the cached 1 first, then the server's 0.
        assertEquals("the cached home first, then the server's", List.of(1, 0), seen);
        Intent next = shadowOf(again.get()).peekNextStartedActivity();
        // No screen may be started, or the one started must not be LoginActivity.
        assertTrue(next == null || next.getComponent() == null
                || !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        String name = AppFlow.registerOnServer("imt", PASSWORD);
        connect(name);
        // The token is saved before the server expires it. The test then waits for ready with a
        // different token and expects no lastError.
        String token = client().credentials.token();
        TestServer.exec("expire " + name);
        client().refreshHome();
        assertTrue(AppFlow.settle(15000, () -> ready() && !token.equals(client().credentials.token())));
        assertEquals(null, client().lastError);
    }

    @Test
    public void deactivatedAccountReturnsToLogin() throws Exception {
        String name = AppFlow.registerOnServer("imx", PASSWORD);
        ActivityController<MainActivity> main = connect(name);
        // Deactivation must end the session: the next started screen is LoginActivity and the
        // stored session is gone.
        TestServer.exec("deactivate " + name + " " + PASSWORD);
        Intent[] next = new Intent[1];
        assertTrue(AppFlow.settle(15000, () -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && next[0].getComponent() != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(LoginSessionManager.getInstance(main.get()).sessionStore.hasSession());
        // The client's state must not be 6.
        assertNotEquals(6, client().state);
    }

    @Test
    public void failedRequestsAreReported() throws Exception {
        String name = AppFlow.registerOnServer("imf", PASSWORD);
        connect(name);
        String user = ImFacade.getCurrentUserId();
        // Expiring the token and refreshing leads to a failed request. The test waits until the
        // server's "errors" output contains this user's id, then checks that the report has the
        // platform and sdk.token_expired.
        TestServer.exec("expire " + name);
        client().refreshHome();
        assertTrue(AppFlow.settle(15000, () -> exec("errors").contains("\"user_id\":\"" + user + "\"")));
        String report = exec("errors");
        assertTrue(report, report.contains("\"platform\":\"android\"") && report.contains("sdk.token_expired"));
    }
}
