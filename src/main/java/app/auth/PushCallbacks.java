/*
 * Receives push SDK callbacks for registration and alias results and hands each one to the owning
 * PushManager's main thread, wrapped in a task that carries the callback's arguments.
 */
package app.auth;

import app.dispatch.TaskDispatcher;
import app.media.codec.DeferredAction;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

public final class PushCallbacks implements UPushRegisterCallback, UPushAliasCallback {
    public final PushManager owner;

    public PushCallbacks(PushManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String deviceToken) {
        owner.runOnMainThread(new TaskDispatcher(this, 17, deviceToken));
    }

    @Override
    public void onFailure(String errorCode, String errorDescription) {
        owner.runOnMainThread(new DeferredAction(this, errorCode, errorDescription));
    }

    /**
     * Also receives the deleteAlias result started by PushManager.unbindAlias.
     */
    @Override
    public void onMessage(boolean success, String message) {
        owner.runOnMainThread(new DeferredUiTask(this, success, message));
    }
}
