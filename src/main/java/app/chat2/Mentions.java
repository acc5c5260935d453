/*
 * Validates and holds a message's mention target: either everyone with no ids, or 1 to 50 distinct
 * user ids. fromJson checks the wire shape and then passes the ids through of, which enforces the
 * per-id rules. toJson writes the same two shapes back, and equality compares the flag and the ids
 * in order.
 */
package app.chat2;

import app.compat.CompatHelper;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import org.json.JSONObject;

public final class Mentions {
    /**
     * "all" must be the only key, while "users" needs exactly two keys with user_ids an array of
     * strings. Any failure from of is rethrown with one generic message.
     */
    public static Mentions fromJson(JSONObject object) throws ProtocolException {
        var type = CompatHelper.readString(object, "type", 8, false);
        if ("all".equals(type)) {
            if (object.length() != 1 || object.has("user_ids")) {
                throw CompatHelper.protocolError("Mention-all payload is invalid");
            }
            return new Mentions(Collections.emptyList(), true);
        }
        if (!"users".equals(type) || object.length() != 2) {
            throw CompatHelper.protocolError("Message mentions are invalid");
        }
        var values = object.optJSONArray("user_ids");
        if (values == null || values.length() < 1 || values.length() > 50) {
            throw CompatHelper.protocolError("Mention recipient count is invalid");
        }
        var ids = new ArrayList<String>(values.length());
        for (int i = 0; i < values.length(); i++) {
            var id = values.opt(i);
            if (!(id instanceof String value)) {
                throw CompatHelper.protocolError("Mention recipient is invalid");
            }
            ids.add(value);
        }
        try {
            return Mentions.of(ids);
        } catch (ProtocolException ignored) {
            throw CompatHelper.protocolError("Message mentions are invalid");
        }
    }
    public final List<String> userIds;
    public final boolean allMentioned;

    /**
     * Performs no validation; fromJson and of are the checked paths.
     */
    public Mentions(List<String> userIds, boolean allMentioned) {
        this.allMentioned = allMentioned;
        this.userIds = ListUtils.unmodifiableCopy(userIds);
    }

    /**
     * Each id must be non-empty, at most 64 bytes in UTF-8, free of characters that trim removes
     * at either end, unique, and without ISO control code points. Example: 32 copies of "é" make
     * 64 bytes and pass, while 33 fail. An unpaired surrogate cannot be encoded and is rejected.
     * Input order is kept.
     */
    public static Mentions of(List<String> userIds) throws ProtocolException {
        Objects.requireNonNull(userIds, "values");
        if (userIds.isEmpty() || userIds.size() > 50) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                    "Mention recipient count is invalid");
        }
        var seen = new HashSet<String>();
        var copy = new ArrayList<String>(userIds.size());
        for (var id : userIds) {
            try {
                if (id == null || id.isEmpty()
                        || StandardCharsets.UTF_8.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(id)).remaining() > 64
                        || !id.equals(id.trim()) || !seen.add(id)) {
                    throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                            "Mention recipient is invalid");
                }
                for (int i = 0; i < id.length(); ) {
                    int codePoint = id.codePointAt(i);
                    if (Character.isISOControl(codePoint)) {
                        throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                                "Mention recipient is invalid");
                    }
                    i += Character.charCount(codePoint);
                }
            } catch (CharacterCodingException e) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                        "Mention recipient is invalid");
            }
            copy.add(id);
        }
        return new Mentions(copy, false);
    }

    public JSONObject toJson() throws org.json.JSONException {
        var object = new org.json.JSONObject();
        object.put("type", allMentioned ? "all" : "users");
        // Leaving out user_ids for mention-all matches what fromJson requires.
        if (!allMentioned) object.put("user_ids", new org.json.JSONArray(userIds));
        return object;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof Mentions mention
                && allMentioned == mention.allMentioned
                && userIds.equals(mention.userIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allMentioned, userIds);
    }
}
