/*
 * Click listener for the call screen. The action number fixed at construction selects what a click
 * does to the PopoCallActivity: toggle the controls overlay, cancel or hang up, switch camera,
 * mute the microphone or camera, change the audio route, decline, request permissions, or swap the
 * video views. Toggle actions first flip a flag on the activity, then pass the new value to the
 * TRTCCloud engine if one exists. When a call is present they then call scheduleRingTimeout, and
 * actions 3 to 5 also refresh the call views before that.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.melnobex.sdk.ui.PopoCallActivity;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.trtc.TRTCCloud;

import app.chat2.CallRole;
import app.chat2.CallState;
import app.chat2.DirectCall;
import app.chat2.ImFacade;
import app.chat2.MediaKind;

public final class CallButtonListener implements View.OnClickListener {
    public final PopoCallActivity callActivity;
    public final int action;

    public CallButtonListener(PopoCallActivity activity, int action) {
        this.action = action;
        this.callActivity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                PopoCallActivity activity = callActivity;
                DirectCall callInfo = activity.callInfo;
                // Only an active video call has an overlay to toggle; every other state ignores
                // the tap.
                if (callInfo != null && ViewUtils.isActiveVideo(callInfo.mediaKind, callInfo.state)) {
                    CallOverlayView scheduler = activity.callViews;
                    boolean active = scheduler.enabled;
                    scheduler.setControlsVisible(!active, true);
                    Handler handler = activity.mainHandler;
                    CallActionRunnable timeoutTask = activity.ringTimeoutTask;
                    // The pending task is always removed, but it is posted again 8000 ms later
                    // only when the controls were hidden before this click and are therefore now
                    // being shown.
                    handler.removeCallbacks(timeoutTask);
                    if (!active) {
                        handler.postDelayed(timeoutTask, 8000L);
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                PopoCallActivity activity = callActivity;
                DirectCall callInfo = activity.callInfo;
                // While a caller's own call is still ringing, the call is cancelled through the IM
                // layer instead of being hung up locally; in every other state hangup(true) is
                // called.
                if (callInfo != null && callInfo.state == CallState.RINGING
                        && callInfo.selfRole == CallRole.CALLER) {
                    ImFacade.callFriendRequestAction("cancel", new CallActivityCallback(activity, 6));
                    return;
                }
                activity.hangup(true);
                return;
            }
            case 2: {
                PopoCallActivity activity = callActivity;
                // The flag flips even when no engine exists; the engine receives the new value
                // whenever it is present.
                activity.frontCamera = !activity.frontCamera;
                if (activity.trtcCloud != null) {
                    activity.trtcCloud.getDeviceManager()
                            .switchCamera(activity.frontCamera);
                }
                DirectCall callInfo = activity.callInfo;
                if (callInfo != null) {
                    activity.scheduleRingTimeout(callInfo);
                }
                return;
            }
            case 3: {
                PopoCallActivity activity = callActivity;
                activity.micMuted = !activity.micMuted;
                if (activity.trtcCloud != null) {
                    activity.trtcCloud.muteLocalAudio(activity.micMuted);
                }
                DirectCall callInfo = activity.callInfo;
                if (callInfo != null) {
                    activity.updateCallViews(callInfo);
                    activity.scheduleRingTimeout(activity.callInfo);
                }
                return;
            }
            case 4: {
                PopoCallActivity activity = callActivity;
                // true routes audio to the speakerphone and false to the earpiece.
                activity.speakerOn = !activity.speakerOn;
                if (activity.trtcCloud != null) {
                    activity.trtcCloud.getDeviceManager()
                            .setAudioRoute(activity.speakerOn
                                    ? TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone
                                    : TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece);
                }
                DirectCall callInfo = activity.callInfo;
                if (callInfo != null) {
                    activity.updateCallViews(callInfo);
                    activity.scheduleRingTimeout(activity.callInfo);
                }
                return;
            }
            case 5: {
                PopoCallActivity activity = callActivity;
                activity.cameraMuted = !activity.cameraMuted;
                if (activity.trtcCloud != null) {
                    activity.trtcCloud.muteLocalVideo(0, activity.cameraMuted);
                }
                DirectCall callInfo = activity.callInfo;
                if (callInfo != null) {
                    activity.updateCallViews(callInfo);
                    activity.scheduleRingTimeout(activity.callInfo);
                }
                return;
            }
            case 6: {
                PopoCallActivity activity = callActivity;
                // Declining always goes through the IM request; the call's state is not checked
                // first.
                ImFacade.callFriendRequestAction("decline", new CallActivityCallback(activity, 5));
                return;
            }
            case 7: {
                callActivity.requestCallPermissions(true);
                return;
            }
            default: {
                PopoCallActivity activity = callActivity;
                TRTCCloud trtcCloud = activity.trtcCloud;
                String remoteUserId = activity.pendingNotice;
                // Swapping needs an entered room, an engine and a remote user id; pendingNotice
                // serves as that id here.
                if (!activity.roomEntered || trtcCloud == null || remoteUserId == null) {
                    return;
                }
                DirectCall callInfo = activity.callInfo;
                if (callInfo != null && callInfo.mediaKind == MediaKind.VIDEO) {
                    // Swap the local and remote video between the large and small views.
                    activity.renderedRemote = !activity.renderedRemote;
                    // When renderedRemote is true, the local stream goes to remoteVideoView and
                    // the remote stream to smallVideoView; when it is false the assignment is
                    // reversed.
                    trtcCloud.updateLocalView(activity.renderedRemote
                            ? activity.remoteVideoView : activity.smallVideoView);
                    trtcCloud.updateRemoteView(remoteUserId, 0,
                            activity.renderedRemote ? activity.smallVideoView : activity.remoteVideoView);
                    activity.updateCallViews(callInfo);
                }
                return;
            }
        }
    }
}
