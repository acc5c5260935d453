/*
 * Value key for a group member, built from jid, address, token and version. Two keys are equal
 * only when all four match, and hashCode hashes the same four fields, so it agrees with equals.
 */
package app.chat2;

import java.util.Objects;

public final class MemberKey {

    public final String jid;
    public final UserProfile address;
    public final String token;
    public final long version;

    public MemberKey(String jid, UserProfile address, String token, long version) {
        this.jid = jid;
        this.address = address;
        this.token = token;
        this.version = version;
    }

    /**
     * version is compared first. jid, address and token are then compared by calling equals on
     * this key's fields, so a null in one of them throws once the comparison reaches it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemberKey)) return false;
        MemberKey memberKey = (MemberKey) o;
        return version == memberKey.version
                && this.jid.equals(memberKey.jid)
                && this.address.equals(memberKey.address)
                && this.token.equals(memberKey.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jid, address, token, version);
    }
}
