// Stand-in of the Tencent TRTC SDK's TRTCCloudListener (TRTC can't be had here): only the room events the app
// handles, plus onExitRoom. TRTCCloud calls them on the main thread; each does nothing unless overridden.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    /** The room was entered after this many milliseconds (positive), or entering failed with this code (negative). */
    public void onEnterRoom(long result) {
    }

    /** The room was left; reason 0 means this user left it. */
    public void onExitRoom(int reason) {
    }

    /** Another user entered the room. */
    public void onRemoteUserEnterRoom(String userId) {
    }

    /** Another user left the room; reason 0 means they left it themselves. */
    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    /** An error stopped audio or video while in a room. */
    public void onError(int errorCode, String errorMessage, Bundle extraInfo) {
    }

    /** The first frame of local audio was sent to the room. */
    public void onSendFirstLocalAudioFrame() {
    }
}
