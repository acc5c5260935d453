/*
 * Immutable pair of a DeviceInfo, held as session, and a CallRole, held as profile.
 */
package app.chat2;

public final class SessionPair {

    public final DeviceInfo session;
    public final CallRole profile;

    public SessionPair(DeviceInfo session, CallRole profile) {
        this.session = session;
        this.profile = profile;
    }
}
