package app.chat2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.compat.CompatHelper;

/**
 * One unified-search reply for `query`: four sections of SyncRequestKey hits, each with a flag
 * telling that the server cut the section short. Immutable; the lists are unmodifiable copies.
 */
public final class SearchResults {
    public final String query;
    public final List conversations;
    public final List friends;
    public final List groups;
    public final List messages;
    /** The conversations section was cut short, so any conversation change may alter the hits. */
    public final boolean conversationsLimited;
    /** The friends section was cut short, so a change to any direct chat may alter the hits. */
    public final boolean friendsLimited;
    /** The groups section was cut short, so a change to any group chat may alter the hits. */
    public final boolean groupsLimited;
    public final boolean messagesLimited;

    public SearchResults(String query, ArrayList conversations, ArrayList friends, ArrayList groups,
            ArrayList messages, boolean conversationsLimited, boolean friendsLimited, boolean groupsLimited,
            boolean messagesLimited) {
        this.query = query;
        this.conversations = Collections.unmodifiableList(new ArrayList(conversations));
        this.friends = Collections.unmodifiableList(new ArrayList(friends));
        this.groups = Collections.unmodifiableList(new ArrayList(groups));
        this.messages = Collections.unmodifiableList(new ArrayList(messages));
        this.conversationsLimited = conversationsLimited;
        this.friendsLimited = friendsLimited;
        this.groupsLimited = groupsLimited;
        this.messagesLimited = messagesLimited;
    }

    /**
     * Reads section `key` of a reply as `{items: [...], has_more}`; every item is a hit of the
     * given kind (1 conversation, 2 friend, 3 group, 4 message). At most 50 hits are accepted.
     */
    public static SearchSection readSection(JSONObject data, String key, int kind) throws ProtocolException {
        JSONObject section = CompatHelper.readObject(data, key);
        JSONArray items = CompatHelper.readArray(section, "items");
        if (items.length() > 50) {
            throw CompatHelper.protocolError("Unified search section " + key + " has too many items");
        }
        ArrayList hits = new ArrayList(items.length());
        for (int index = 0; index < items.length(); index++) {
            Object item = items.opt(index);
            if (!(item instanceof JSONObject)) {
                throw CompatHelper.protocolError("Unified search items must be objects");
            }
            hits.add(SyncRequestKey.fromJson((JSONObject) item, kind));
        }
        return new SearchSection(hits, CompatHelper.readBoolean(section, "has_more"));
    }

    /**
     * Adds the hit's key (kind and identity) to `keys`; a key seen before in the same set is a
     * protocol error, since the screens key their rows by it.
     */
    public static void collectItems(SyncRequestKey item, Set<String> keys) throws ProtocolException {
        if (!keys.add(item.type + ":" + item.userId)) {
            throw CompatHelper.protocolError("Unified search returned a duplicate item");
        }
    }
}
