// Stand-in of the Tencent TRTC SDK's TRTCCloudDef (TRTC can't be had here): only the constants and the room
// parameters the app uses. The values are the stand-in's own.
package com.tencent.trtc;

public final class TRTCCloudDef {
    /** Role of a user who sends audio and video in a room. */
    public static final int TRTCRoleAnchor = 1;
    /** Default quality of the local audio. */
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 0;
    /** Room scene of a 1:1 video call. */
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    /** Room scene of a 1:1 voice call. */
    public static final int TRTC_APP_SCENE_AUDIOCALL = 1;

    private TRTCCloudDef() {
    }

    /** What entering a room needs: the app id, the room, who enters, their signature and role. */
    public static class TRTCParams {
        public int sdkAppId;
        public int roomId;
        public String userId;
        public String userSig;
        public int role;
        /** Optional key granting entry to rooms that need one; null when none. */
        public String privateMapKey;

        /** Empty parameters, filled field by field. */
        public TRTCParams() {
        }
    }
}
