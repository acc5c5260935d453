package com.melnobex.sdk.ui;

import android.app.AlertDialog;
import android.widget.ListView;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.chat2.CallRole;
import app.chat2.CallState;
import app.ui.CallManager;
import app.ui.ConversationFragment;
import app.ui.MediaSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From a friend's chat the user starts a voice call, sees it ring and
 * cancels it; calls again, the friend accepts, both are in the call, and the user's hang-up ends it for both.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /** Each test is a fresh app process: the IM client and session live in statics, and so does the call screen's. */
    @After
    public void endProcess() {
        AppFlow.killProcess();
        CallManager.INSTANCE.activityRef.clear();
    }

    @Test
    public void aCallToAFriendRingsAndIsCancelledOrAnsweredAndHungUp() throws Exception {
        String[] users = CallSteps.loggedInWithFriend();
        String peer = users[1];
        ConversationFragment chat = MediaSteps.openChat(peer);

        ActivityController<PopoCallActivity> cancelled = call(chat);
        PopoCallActivity ringing = cancelled.get();
        assertEquals(CallRole.CALLER, ringing.callInfo.selfRole);
        String first = ringing.callInfo.id;
        assertEquals("ringing", CallSteps.serverStatus(peer, first));
        ringing.callViews.hangupButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> "ended".equals(status(peer, first))));
        assertTrue(AppFlow.settle(3000, () -> CallSteps.finished(ringing)));
        cancelled.pause().stop().destroy();

        PopoCallActivity screen = call(chat).get();
        String second = screen.callInfo.id;
        TestServer.exec("callact " + peer + " accept " + second);
        assertTrue(AppFlow.settle(5000, () -> screen.roomEntered));
        TestServer.exec("callact " + peer + " confirm " + second);
        assertTrue("both are in the call", AppFlow.settle(5000, () -> screen.callInfo.state == CallState.ACTIVE
                && "active".equals(status(peer, second))));
        screen.callViews.hangupButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> "ended".equals(status(peer, second))));
        assertTrue(AppFlow.settle(3000, () -> CallSteps.finished(screen)));
    }

    /**
     * While the friend's side has not confirmed, "connected" is posted once and the pulse still goes out
     * (counted in the server stand-in's request log, -Dstub.log).
     */
    @Test
    public void whileTheFriendConnectsConnectedIsPostedOnceAndThePulseGoesOn() throws Exception {
        String peer = CallSteps.loggedInWithFriend()[1];
        PopoCallActivity screen = call(MediaSteps.openChat(peer)).get();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setProperty("stub.log", "true");
        System.setOut(new PrintStream(log, true));
        try {
            TestServer.exec("callact " + peer + " accept " + screen.callInfo.id);
            assertTrue("a pulse goes out", AppFlow.settle(20000, () -> log.toString().contains("/calls/connected")
                    && log.toString().contains("/calls/pulse")));
        } finally {
            System.setOut(out);
            System.clearProperty("stub.log");
        }
        assertEquals(CallState.CONNECTING, screen.callInfo.state);
        assertEquals("connected posted once", 1, log.toString().split("/calls/connected").length - 1);
    }

    /** The chat's call options, voice picked: the call screen that opens, ringing. */
    private static ActivityController<PopoCallActivity> call(ConversationFragment chat) throws Exception {
        chat.showCallOptions();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        assertEquals("语音", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        ActivityController<PopoCallActivity> screen = CallSteps.callScreen();
        assertTrue(AppFlow.settle(5000, () -> screen.get().callInfo != null && screen.get().callInfo.state == CallState.RINGING));
        return screen;
    }

    private static String status(String peer, String callId) {
        try {
            return CallSteps.serverStatus(peer, callId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
