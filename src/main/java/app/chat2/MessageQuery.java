/*
 * Describes one message-list or conversation-resolve request and renders it as a request path.
 * queryType picks the variant: 2 resolves a friend or group target, 3 pages before a seq, 4 and 5
 * read after a seq, 6 reads around a message id, and 7 sends known state. Type 1 and other values
 * add no extra parameter. Factory methods validate their own arguments before the constructor
 * checks the conversation id. toPath, getCursor and getBeforeSeq read cursor according to
 * queryType.
 */
package app.chat2;

import app.conversation.ConversationSpec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class MessageQuery {
    public final String conversationId;
    public final int queryType;
    public final String cursor;
    public final long knownUpdatedAt;
    public final long knownDeletionRevision;
    public final int targetType;
    public final String targetId;

    public MessageQuery(String conversationId, int queryType, String cursor, long knownUpdatedAt,
                        long knownDeletionRevision, int targetType, String targetId) {
        // Length is counted in UTF-16 chars, so 512 limits chars rather than code points.
        if (conversationId == null || conversationId.isEmpty() || conversationId.length() > 512) {
            throw new IllegalArgumentException("conversationId is invalid");
        }
        for (int index = 0; index < conversationId.length();) {
            int codePoint = conversationId.codePointAt(index);
            // codePointAt returns a lone surrogate unchanged, and that is not a supplementary code
            // point, so an unpaired surrogate is rejected along with C0 controls and DEL. A valid
            // pair forms one supplementary code point, and charCount steps over both of its chars.
            if (codePoint <= 31 || codePoint == 127 || (Character.isSurrogate(conversationId.charAt(index))
                    && !Character.isSupplementaryCodePoint(codePoint))) {
                throw new IllegalArgumentException("conversationId is invalid");
            } else {
                index += Character.charCount(codePoint);
            }
        }
        this.conversationId = conversationId;
        this.queryType = queryType;
        this.cursor = cursor;
        this.knownUpdatedAt = knownUpdatedAt;
        this.knownDeletionRevision = knownDeletionRevision;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    public static MessageQuery afterSeq(String conversationId, String afterSeq) {
        if (!isValidSeq(afterSeq, true)) {
            throw new IllegalArgumentException("afterSeq must be a non-negative decimal string");
        }
        return new MessageQuery(conversationId, 4, afterSeq, 0L, 0L, 0, null);
    }

    public static MessageQuery aroundMessageId(String conversationId, String messageId) {
        if (!isValidSeq(messageId, false)) {
            throw new IllegalArgumentException("messageId must be a positive decimal string");
        }
        return new MessageQuery(conversationId, 6, messageId, 0L, 0L, 0, null);
    }

    /**
     * A valid seq is 1 to 20 ASCII digits with no leading zero. Example: "42" passes and "042"
     * fails. "0" passes only when allowZero is true, which is why afterSeq accepts it and
     * aroundMessageId does not.
     */
    public static boolean isValidSeq(String value, boolean allowZero) {
        if (value != null && !value.isEmpty() && value.length() <= 20) {
            if (value.length() > 1 && value.charAt(0) == '0') {
                return false;
            }
            if (!allowZero && "0".equals(value)) {
                return false;
            }
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch < '0' || ch > '9') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static MessageQuery forConversation(String conversationId) {
        return new MessageQuery(conversationId, 1, null, 0L, 0L, 0, null);
    }

    public static MessageQuery fromSpec(ConversationSpec conversationSpec) {
        int type = conversationSpec.type;
        String targetId = conversationSpec.targetId;

        String conversationId;
        if (type == 1) {
            // URL-safe Base64 of the UTF-8 bytes, without padding
            final char[] TABLE =
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

            byte[] data = targetId.getBytes(StandardCharsets.UTF_8);
            // The output has 4 chars per 3 bytes, rounded up, with no padding. Example: 2 bytes
            // give (8 + 2) / 3 = 3 chars. In the loop, i = 0 appends two chars, adds a third
            // because the second byte exists, and adds no fourth.
            int outputLength = (data.length * 4 + 2) / 3;

            StringBuilder result = new StringBuilder(outputLength);

            for (int i = 0; i < data.length; i += 3) {
                int byte1 = data[i] & 0xFF;
                // Missing trailing bytes count as zero so the shifts still work; the checks below
                // then leave out any char that would carry only those zeros.
                int byte2 = (i + 1 < data.length) ? (data[i + 1] & 0xFF) : 0;
                int byte3 = (i + 2 < data.length) ? (data[i + 2] & 0xFF) : 0;

                result.append(TABLE[byte1 >>> 2]);
                result.append(TABLE[((byte1 & 0x03) << 4) | (byte2 >>> 4)]);

                if (i + 1 < data.length) {
                    result.append(TABLE[((byte2 & 0x0F) << 2) | (byte3 >>> 6)]);
                }

                if (i + 2 < data.length) {
                    result.append(TABLE[byte3 & 0x3F]);
                }
            }

            // The resulting id still goes through the constructor check, so a long enough target
            // id throws IllegalArgumentException.
            conversationId = "friend_" + result.toString();
        } else {
            conversationId = ArgChecks.concat("group_", targetId);
        }

        // The query is type 2 and keeps the spec's type and target id, which toPath uses to build
        // the resolve request.
        return new MessageQuery(conversationId, 2, null, 0L, 0L, conversationSpec.type, conversationSpec.targetId);
    }

    public String getCursor() {
        int type = this.queryType;
        // The cursor is exposed for types 4 and 5 only; type 3 exposes it through getBeforeSeq,
        // and other types return null.
        if (type == 4 || type == 5) {
            return this.cursor;
        }
        return null;
    }

    public String getBeforeSeq() {
        if (this.queryType == 3) {
            return this.cursor;
        }
        return null;
    }

    public boolean isIncremental() {
        return this.queryType == 5;
    }

    /**
     * The conversation id and target id are URL-encoded, but cursor is appended as is. Only
     * afterSeq and aroundMessageId check that it is digits.
     */
    public String toPath() {
        int type = this.queryType;
        if (type != 2) {
            StringBuilder sb = new StringBuilder("/app/sdk/messages?conversation_id=");
            String conversationId = this.conversationId;
            try {
                sb.append(URLEncoder.encode(conversationId, "UTF-8"));
                String cursor = this.cursor;
                if (type == 3) {
                    sb.append("&before_seq=").append(cursor);
                } else if (type == 4 || type == 5) {
                    sb.append("&after_seq=").append(cursor);
                } else if (type == 6) {
                    sb.append("&around_mid=").append(cursor);
                } else if (type == 7) {
                    // Type 7 sends the cursor as the known last seq, together with the stored
                    // updated-at and deletion-revision values.
                    sb.append("&known_last_seq=").append(cursor).append("&known_updated_at=").append(this.knownUpdatedAt).append("&known_deletion_revision=").append(this.knownDeletionRevision);
                }
                return sb.toString();
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 is not available", e);
            }
        }
        // Any targetType other than 1 is sent as group.
        StringBuilder builder = Helpers.builderOf("/app/sdk/conversations/resolve?type=",
                (this.targetType == 1 ? "friend" : "group"),
                "&target_id=");

        try {
            builder.append(URLEncoder.encode(this.targetId, "UTF-8"));
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not available", e);
        }
    }
}
