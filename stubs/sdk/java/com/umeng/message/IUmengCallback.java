// Stand-in of the Umeng push SDK's enable/disable callback (Umeng push can't be had here): only the members the app uses.
package com.umeng.message;

public interface IUmengCallback {
    /** Push was turned on or off. */
    void onSuccess();

    /** Push could not be turned on or off: an error code and its description. */
    void onFailure(String errorCode, String errorDescription);
}
