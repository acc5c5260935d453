/*
 * Pairs an integer role id with a SocialNotice value stored as scope.
 */
package app.chat2;

public final class RoleEntry {
    public final int roleId;
    public final SocialNotice scope;

    public RoleEntry(int roleId, SocialNotice scope) {
        this.roleId = roleId;
        this.scope = scope;
    }
}
