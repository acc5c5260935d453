/*
 * Applies the result of an alias bind to the PushManager taken from holder.first, and clears its
 * pending flag whatever the result. On success it records the alias, its type and the current app
 * key in memory and in preferences. It then binds again if the configured alias or type changed
 * while the request was in flight.
 */
package app.auth;

public final class AliasBindTask implements Runnable {
    public final AliasCallback holder;
    public final String alias;
    public final String aliasType;
    public final boolean success;

    public AliasBindTask(AliasCallback holder, boolean success, String alias,
            String aliasType, String raw) {
        this.holder = holder;
        this.success = success;
        this.alias = alias;
        this.aliasType = aliasType;
    }

    @Override
    public void run() {
        PushManager manager = (PushManager) holder.first;
        // Cleared first so that the follow-up bindAlias call below is not stopped by its
        // aliasPending guard.
        manager.aliasPending = false;
        if (success) {
            manager.boundAlias = alias;
            manager.boundAliasType = aliasType;
            manager.boundAppKey = manager.appKey;
            manager.aliasBound = true;
            manager.prefs.edit()
                    .putString("bound_alias", alias)
                    .putString("bound_alias_type", aliasType)
                    .putString("bound_app_key", manager.appKey)
                    .apply();
            // The configured alias changed meanwhile, so bind the current one.
            if (!manager.config.alias.equals(alias) || !manager.config.userType.equals(aliasType)) {
                manager.bindAlias();
            }
        }
    }
}
