/*
 * Holds two mutable flags, dirty and pending, tied to a fixed SessionCallback owner.
 */
package app.chat2;

public final class ChangeFlags {
    public boolean dirty;
    public boolean pending;
    public final SessionCallback owner;

    public ChangeFlags(SessionCallback owner) {
        this.owner = owner;
    }
}
