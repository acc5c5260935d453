// Stand-in of the Tencent TRTC SDK's video view (TRTC can't be had here): a plain view the calls code places and
// hands to TRTCCloud as the place where a local or remote video is shown.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    /** An empty video view. */
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
