/*
 * Tracks whether a user is online, together with the version time of that state. The state is read
 * from an optional JSON field and combined by merge so that the newer version wins.
 */
package app.chat2;

import java.util.Objects;

import org.json.JSONObject;

import app.compat.CompatHelper;

public final class Presence {
    public final boolean online;
    public final long onlineUpdatedAt;

    public Presence(long onlineUpdatedAt, boolean online) {
        this.online = online;
        this.onlineUpdatedAt = onlineUpdatedAt;
    }

    /**
     * Returns null when the field is absent or JSON null, and throws when it holds anything other
     * than an object.
     */
    public static Presence fromJson(JSONObject object, String field) throws ProtocolException {
        if (!object.has(field)) return null;
        var value = object.opt(field);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject presence)) {
            throw CompatHelper.protocolError(field + " must be an object or null");
        }
        boolean online = CompatHelper.readBoolean(presence, "online");
        return new Presence(
                CompatHelper.readNonNegativeLong(presence, "online_updated_at"),
                online);
    }

    /**
     * Take this at version 10, online: next at 9 returns this, next at 11 returns next, and next
     * at 10 offline throws because one version cannot carry two states.
     */
    public Presence merge(Presence next) throws ProtocolException {
        if (next.onlineUpdatedAt < onlineUpdatedAt) return this;
        if (next.onlineUpdatedAt == onlineUpdatedAt) {
            if (next.online != online) {
                throw CompatHelper.protocolError("Presence changed without advancing its version");
            }
            return this;
        }
        return next;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Presence)) return false;
        Presence other = (Presence) o;
        return online == other.online
                && onlineUpdatedAt == other.onlineUpdatedAt;
    }

    @Override
    public int hashCode() {
        return Objects.hash(online, onlineUpdatedAt);
    }
}
