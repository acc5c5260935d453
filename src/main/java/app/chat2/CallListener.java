package app.chat2;

/**
 * Hears the call state kept by CallSession, on the session's handler thread. Set through
 * ImFacade.setGlobalListener; a new listener is told the current call and join parameters at once.
 */
public interface CallListener {
    /** The current call changed (a newer server state, a new call, or a call ended locally). */
    void onCallChanged(DirectCall call);

    /** TRTC join parameters arrived for the current call (ProgressCallback in its 6-argument form). */
    void onProgressChanged(ProgressCallback joinParams);
}
