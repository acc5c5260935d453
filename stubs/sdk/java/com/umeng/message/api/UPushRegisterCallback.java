// Stand-in of the Umeng push SDK's registration callback (Umeng push can't be had here): only the members the app uses.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    /** Registration succeeded and gave this device token. */
    void onSuccess(String deviceToken);

    /** Registration failed: an error code and its description. */
    void onFailure(String errorCode, String errorDescription);
}
