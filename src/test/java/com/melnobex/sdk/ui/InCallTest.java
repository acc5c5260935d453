/*
 * Runs a whole incoming video call against the server's console: the peer calls, the app accepts,
 * the peer confirms, and the call turns active. The test then presses the mute, speaker and camera
 * controls and reads their effect on the screen's trtcCloud. It builds the ongoing-call service
 * from the started intent to read its notification, waits for the duration clock, and hangs up.
 * The call ends only once the server reports "ended" to the peer and the screen has finished.
 */
package com.melnobex.sdk.ui;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.tencent.liteav.device.TXDeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat2.CallState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a video call the user mutes, switches the speaker and the camera; the ongoing-call
 * notification shows; hanging up ends the call for both, after its duration ran on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    @Test
    public void inTheCallTheControlsWorkAndHangingUpEndsItForBoth() throws Exception {
        // The array holds the app user's name, the peer's name and the peer's id; the id is not
        // needed here.
        String[] users = CallSteps.loggedInWithFriend();
        String me = users[0], peer = users[1];
        Application app = RuntimeEnvironment.getApplication();
        // The peer places a video call to the app user; the console reply's "call" object carries
        // the call_id used below.
        JSONObject call = CallSteps.call(TestServer.exec("call " + peer + " " + me + " video"));
        String callId = call.getString("call_id");
        PopoCallActivity activity = CallSteps.callScreen().get();
        // The accept button is pressed only after the call has reached RINGING on this screen.
        assertTrue(AppFlow.settle(3000, () -> activity.callInfo != null && activity.callInfo.state == CallState.RINGING));
        activity.callViews.acceptButton.performClick();
        assertTrue(AppFlow.settle(5000, () -> activity.roomEntered));
        // The call turns ACTIVE only after the app has entered the room and the peer confirms
        // through the console.
        TestServer.exec("callact " + peer + " confirm " + callId);
        assertTrue(AppFlow.settle(5000, () -> activity.callInfo.state == CallState.ACTIVE));

        activity.callViews.muteButton.performClick();
        // Each control is checked through the state it leaves on trtcCloud. The first speaker
        // press routes audio to the earpiece.
        assertTrue(activity.trtcCloud.audioMuted);
        activity.callViews.speakerButton.performClick();
        assertEquals(TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece, activity.trtcCloud.getDeviceManager().audioRoute);
        activity.callViews.cameraButton.performClick();
        assertTrue(activity.trtcCloud.videoMuted);

        // Robolectric records the service start without running the service. The intent is
        // therefore used to build the service by hand, and startCommand is called on it so that it
        // posts its foreground notification.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("the ongoing-call service starts", start);
        assertEquals("com.melnobex.sdk.calls.START", start.getAction());
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The notification's text must equal the expected ongoing-video-call string.
        assertEquals("视频通话进行中", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The title shows the duration as mm:ss. The pattern accepts 00:01 through 00:09, so at
        // least one second has to pass within 2.5 s.
        assertTrue("the duration runs", AppFlow.settle(2500, () -> activity.callViews.titleView.getText().toString().matches("00:0[1-9]")));
        activity.callViews.hangupButton.performClick();
        // The hangup is confirmed from the peer's side by asking the server for the call's status.
        assertTrue(AppFlow.settle(5000, () -> "ended".equals(status(peer, callId))));
        assertTrue(AppFlow.settle(3000, () -> CallSteps.finished(activity)));
        // The check passes when the screen has left the room or when trtcCloud no longer holds a
        // room.
        assertFalse("left the room", activity.roomEntered && activity.trtcCloud.room != null);
    }

    /**
     * Rethrows any failure of the server query as an AssertionError, which is unchecked, so the
     * helper declares no exception.
     */
    private static String status(String peer, String callId) {
        try {
            return CallSteps.serverStatus(peer, callId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
