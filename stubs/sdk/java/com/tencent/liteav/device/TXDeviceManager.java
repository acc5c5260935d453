// Stand-in of the Tencent TRTC SDK's TXDeviceManager (TRTC can't be had here): only the members the app calls.
// It keeps which camera is used and routes call audio to the speaker or the earpiece through AudioManager.
package com.tencent.liteav.device;

import android.content.Context;
import android.media.AudioManager;

public final class TXDeviceManager {
    /** Where call audio plays. */
    public enum TXAudioRoute {
        TXAudioRouteSpeakerphone,
        TXAudioRouteEarpiece
    }

    public final AudioManager audioManager;
    /** Whether the front camera is used. */
    public boolean frontCamera = true;
    public TXAudioRoute audioRoute = TXAudioRoute.TXAudioRouteSpeakerphone;

    /** The device manager of one TRTCCloud. */
    public TXDeviceManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Uses the front camera (true) or the back one. */
    public void switchCamera(boolean front) {
        frontCamera = front;
    }

    /** Plays call audio on the speaker or the earpiece. */
    public void setAudioRoute(TXAudioRoute route) {
        audioRoute = route;
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(route == TXAudioRoute.TXAudioRouteSpeakerphone);
        }
    }
}
