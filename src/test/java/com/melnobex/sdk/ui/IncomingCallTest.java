/*
 * Drives one logged-in user through two incoming audio calls that the friend places through the
 * test server. The first call is declined on the ringing call screen and the second is accepted.
 * Each step is polled with AppFlow.settle against three things: the screen's callInfo state, the
 * AudioPlayer singleton's ringing flag and source, and the server's status of the call. The first
 * screen is paused, stopped and destroyed before the second call is placed.
 */
package com.melnobex.sdk.ui;

import android.view.View;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat2.CallState;
import app.ui.AudioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A friend calls; the call screen rings; declining ends the call, accepting connects it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Test
    public void anIncomingCallRingsAndIsDeclinedOrAccepted() throws Exception {
        // Index 0 is the logged-in user who receives the calls, and index 1 is the friend who
        // places them.
        String[] users = CallSteps.loggedInWithFriend();
        String me = users[0], peer = users[1];

        JSONObject first = CallSteps.call(TestServer.exec("call " + peer + " " + me + " audio"));
        ActivityController<PopoCallActivity> screen = CallSteps.callScreen();
        PopoCallActivity activity = screen.get();
        assertTrue(AppFlow.settle(3000, () -> activity.callInfo != null && activity.callInfo.state == CallState.RINGING));
        assertTrue("it rings", AudioPlayer.INSTANCE.ringing);
        // The ringtone's source is the call id from the server's reply, which ties the ringing to
        // this call.
        assertEquals(first.getString("call_id"), AudioPlayer.INSTANCE.currentSource);
        assertEquals(View.VISIBLE, activity.callViews.acceptButton.getVisibility());
        activity.callViews.declineButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> "ended".equals(status(peer, first))));
        assertTrue(AppFlow.settle(3000, () -> CallSteps.finished(activity)));
        assertTrue("the ringing stops", !AudioPlayer.INSTANCE.ringing);
        screen.pause().stop().destroy();

        JSONObject second = CallSteps.call(TestServer.exec("call " + peer + " " + me + " audio"));
        PopoCallActivity next = CallSteps.callScreen().get();
        assertTrue(AppFlow.settle(3000, () -> next.callInfo != null && next.callInfo.state == CallState.RINGING));
        next.callViews.acceptButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> "connecting".equals(status(peer, second))));
        assertTrue("the room is entered", AppFlow.settle(5000, () -> next.roomEntered));
    }

    /**
     * Wraps any exception from reading the call id or the server status in an AssertionError, so
     * the polling lambdas need no try block.
     */
    private static String status(String peer, JSONObject call) {
        try {
            return CallSteps.serverStatus(peer, call.getString("call_id"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
