// Stand-in of the Umeng push SDK's alias callback (Umeng push can't be had here): only the members the app uses.
package com.umeng.message.api;

public interface UPushAliasCallback {
    /** An alias was added or deleted (success) or not, with a message saying why. */
    void onMessage(boolean success, String message);
}
