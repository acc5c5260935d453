package app.auth;

import com.umeng.message.api.UPushAliasCallback;

/**
 * Result of binding a push alias (PushAgent.addAlias): handed to the PushManager's main thread as an
 * AliasBindTask, which records the binding.
 */
public final class AliasCallback implements UPushAliasCallback {
    /** The PushManager that asked for the binding. */
    public final PushManager first;
    public final String alias;
    public final String aliasType;

    public AliasCallback(PushManager manager, String alias, String aliasType) {
        this.first = manager;
        this.alias = alias;
        this.aliasType = aliasType;
    }

    @Override
    public void onMessage(boolean success, String message) {
        first.runOnMainThread(new AliasBindTask(this, success, alias, aliasType, message));
    }
}
