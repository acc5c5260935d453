/*
 * Validated mention inside a chat draft, covering the character range from start to end. A mention
 * is either of all members, with no user id, or of one user, with a user id.
 */
package app.chat2;

import java.util.Collections;

import org.json.JSONObject;

import app.compat.CompatHelper;
import codec.PairHolder;

public final class DraftMention {
    public final int start;
    public final int end;
    public final boolean all;
    public final String userId;
    public final String displayName;

    public DraftMention(int start, int end, boolean all, String userId, String displayName) throws ProtocolException {
        // This requires start >= 0, end > start, and a display name of 1 to 100 characters; for
        // example, start 3 with end 3 is rejected.
        if (start < 0 || end <= start || displayName.isEmpty() || displayName.length() > 100) {
            throw PairHolder.draftError("Chat draft mention is invalid");
        }
        // all and userId must disagree: all=true with a user id fails, and so does all=false
        // without one.
        if (all == (userId != null)) {
            throw PairHolder.draftError("Chat draft mention identity is invalid");
        }
        if (userId != null) {
            // The result is discarded; the call runs only for its validation of the id.
            Mentions.of(Collections.singletonList(userId));
        }
        this.start = start;
        this.end = end;
        this.all = all;
        this.userId = userId;
        this.displayName = displayName;
    }

    public static DraftMention fromJson(JSONObject json) throws ProtocolException {
        // The object must have exactly five keys, so any extra or missing key is rejected.
        if (json.length() != 5) {
            throw CompatHelper.protocolError("Chat draft mention is invalid");
        }
        int start = CompatHelper.readIntInRange(json, "start", 0, Integer.MAX_VALUE);
        int end = CompatHelper.readIntInRange(json, "end", 1, Integer.MAX_VALUE);
        String type = CompatHelper.readString(json, "type", 8, false);
        String userId = CompatHelper.readValidatedString(json, "user_id", 64, false);
        String display = CompatHelper.readString(json, "display_name", 100, false);
        try {
            if ("all".equals(type)) {
                return new DraftMention(start, end, true, userId, display);
            }
            if ("user".equals(type)) {
                return new DraftMention(start, end, false, userId, display);
            }
        } catch (ProtocolException ignored) {
        }
        // This is also reached for any type other than "all" or "user".
        throw CompatHelper.protocolError("Chat draft mention is invalid");
    }
}
