/*
 * Parses one page of the friend directory from a JSON object and keeps the result as lists plus a
 * continuation cursor. parse checks each friend row and the initials index, then hands both lists
 * to create. create checks that the has_more flag and next_cursor agree before it builds the page.
 * Any malformed or inconsistent input ends in a ProtocolException, so no partial page is returned.
 */
package app.chat2;

import app.compat.CompatHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the friend directory: the friend rows, their initials and the continuation cursor.
 */
public final class DirectoryPage {
    public final List items;
    public final List initials;
    public final String nextCursor;
    public final boolean hasMore;

    public DirectoryPage(List items, List initials, String nextCursor, boolean hasMore) {
        this.items = ListUtils.unmodifiableCopy(items);
        this.initials = ListUtils.unmodifiableCopy(initials);
        this.nextCursor = nextCursor;
        this.hasMore = hasMore;
    }

    public static DirectoryPage create(JSONObject root, ArrayList<ChatMember> items,
            List<String> initials) throws ProtocolException {
        boolean hasMore = CompatHelper.readBoolean(root, "has_more");
        String nextCursor = CompatHelper.readValidatedString(root, "next_cursor", 4096, true);
        // A continuing page needs a non-empty cursor and at least one item; for example, has_more
        // true with an empty items array throws even when next_cursor is set.
        if (hasMore && (nextCursor == null || nextCursor.isEmpty() || items.isEmpty())) {
            throw CompatHelper.protocolError("Directory continuation cursor is missing");
        }
        // On the last page next_cursor must come back null, so any string value for it is
        // rejected.
        if (!hasMore && nextCursor != null) {
            throw CompatHelper.protocolError("Directory terminal cursor must be null");
        }
        return new DirectoryPage(items, initials, nextCursor, hasMore);
    }

    /** Parses a friend directory page. */
    public static DirectoryPage parse(Object data) throws ProtocolException {
        if (!(data instanceof JSONObject)) {
            throw CompatHelper.protocolError("Directory page data must be an object");
        }
        JSONObject root = (JSONObject) data;
        JSONArray rows = CompatHelper.readArray(root, "items");
        // The 1000-row cap is checked before any row is parsed.
        if (rows.length() > 1000) {
            throw CompatHelper.protocolError("Directory page returned too many items");
        }
        ArrayList<ChatMember> items = new ArrayList<>(rows.length());
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            Object value = rows.opt(i);
            if (!(value instanceof JSONObject)) {
                throw CompatHelper.protocolError("Friend rows must be objects");
            }
            JSONObject friend = (JSONObject) value;
            String conversationId = CompatHelper.readString(friend, "conversation_id", 255, false);
            UserProfile user = UserProfile.fromJson(CompatHelper.readObject(friend, "user"));
            Presence presence = Presence.fromJson(friend, "presence");
            String remark = CompatHelper.readString(friend, "remark", 80, true);
            String displayName = CompatHelper.readString(friend, "display_name", 80, false);
            String initial = CompatHelper.readString(friend, "initial", 1, false);
            // A row initial is either '#' or one uppercase ASCII letter; for example, 'a' (97) and
            // 'Ä' are both above 'Z' (90) and fail.
            if (!"#".equals(initial) && (initial.charAt(0) < 'A' || initial.charAt(0) > 'Z')) {
                throw CompatHelper.protocolError("Friend initial must be A-Z or #");
            }
            // blocked stays null when the key is absent, so an absent flag and a false flag stay
            // distinct.
            Boolean blocked = friend.has("blocked")
                    ? Boolean.valueOf(CompatHelper.readBoolean(friend, "blocked")) : null;
            ChatMember item = new ChatMember(
                    conversationId, user, presence, remark, displayName, initial, blocked);
            // Rows are unique by user id; the check runs after the row is built, and the second
            // row with a repeated user fails the whole page.
            if (!seen.add(user.userId)) {
                throw CompatHelper.protocolError("Friend page contains duplicate users");
            }
            items.add(item);
        }
        JSONArray indexRows = CompatHelper.readArray(root, "initials");
        ArrayList<String> initials = new ArrayList<>(indexRows.length());
        HashSet<String> seenInitials = new HashSet<>();
        for (int i = 0; i < indexRows.length(); i++) {
            Object value = indexRows.opt(i);
            if (!(value instanceof String)) {
                throw CompatHelper.protocolError("Friend initials must be strings");
            }
            String initial = (String) value;
            // Unlike row initials, the length is checked here, and because && binds tighter than
            // ||, the duplicate check also covers '#'; for example, ["A","#","A"] fails on the
            // third entry.
            if (!"#".equals(initial) && (initial.length() != 1
                    || initial.charAt(0) < 'A' || initial.charAt(0) > 'Z')
                    || !seenInitials.add(initial)) {
                throw CompatHelper.protocolError("Friend initials are invalid or duplicated");
            }
            initials.add(initial);
        }
        // The cursor rules run only after every row and initial has passed.
        return create(root, items, initials);
    }

}
