/*
 * Bridges TRTC room events into the call screen by writing straight into the shared
 * PopoCallActivity fields and calling its static notify methods. A remote user joining cancels the
 * call timeout, clears the status override and starts rendering that user's video. A remote user
 * leaving shows an interim status and re-arms the same timeout. Room-entry and runtime errors are
 * passed to notifyConnectFailed with an error key and the numeric code.
 */
package app.ui;

import android.os.Bundle;

import com.melnobex.sdk.ui.PopoCallActivity;
import com.tencent.trtc.TRTCCloudListener;

public final class CallRoomListener extends TRTCCloudListener {
    public final PopoCallActivity activity;public CallRoomListener(PopoCallActivity activity) { this.activity = activity; }
    @Override public final void onEnterRoom(long result) {
                // TRTC reports a positive elapsed time on success and a negative error code on
                // failure. A result of exactly 0 matches neither branch and is ignored.
                if (result > 0) {
                    PopoCallActivity.notifyAccepted(activity);
                } else if (result < 0) {
                    PopoCallActivity.notifyConnectFailed(activity,
                            "call.media.enter_room",
                            String.valueOf(result),
                            "TRTC room entry failed");
                }
            }
    @Override public final void onRemoteUserEnterRoom(String userId) {
                PopoCallActivity.notifyAccepted(activity);
                // Cancelling the timeout here stops a pending timeout from a previous leave from
                // firing once the peer is back.
                activity.mainHandler.removeCallbacks(activity.callTimeoutTask);
                activity.statusOverride = null;
                activity.pendingNotice = userId;
                if (activity.trtcCloud != null) {
                    // Stream type 0 is rendered into the small view once renderedRemote is set;
                    // otherwise it goes into the main remote view.
                    activity.trtcCloud.startRemoteView(
                            userId,
                            0,
                            activity.renderedRemote ? activity.smallVideoView : activity.remoteVideoView);
                }
                if (activity.callInfo != null) {
                    activity.updateCallViews(activity.callInfo);
                }
            }
    @Override public final void onRemoteUserLeaveRoom(String userId, int reason) {
                // Only clears the remembered user if that same user left, so a different user's
                // leave keeps it.
                if (userId.equals(activity.pendingNotice)) {
                    activity.pendingNotice = null;
                }
                activity.statusOverride = "对方已离开，正在确认通话状态…";
                if (activity.callInfo != null) {
                    activity.updateCallViews(activity.callInfo);
                }
                // Removing before posting keeps at most one timeout queued, so repeated leaves
                // restart the 8000 ms (8 s) window.
                activity.mainHandler.removeCallbacks(activity.callTimeoutTask);
                activity.mainHandler.postDelayed(activity.callTimeoutTask, 8000L);
            }
    @Override public final void onError(int errorCode, String errorMessage, Bundle extraInfo) {
                PopoCallActivity.notifyConnectFailed(activity,
                        "call.media.runtime",
                        String.valueOf(errorCode),
                        (errorMessage == null) ? "TRTC failed" : errorMessage);
            }
    @Override public final void onSendFirstLocalAudioFrame() { PopoCallActivity.notifyAccepted(activity); }
}
