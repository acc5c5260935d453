/*
 * Validates a user id, derives a hex SHA-256 hash from it and the normalized server URL, and
 * converts the three fields to and from JSON. create is the validating entry point; the
 * constructor accepts any values. fromJson and toJson map the fields, in order, to the user_id,
 * nickname and avatar keys, and write avatar as JSON null when the third field is null.
 */
package app.chat2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import app.compat.CompatHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserIdentity {

    public final String serverUrl;
    public final String userId;
    public final String userHash;

    public UserIdentity(String serverUrl, String userId, String userHash) {
        this.serverUrl = serverUrl;
        this.userId = userId;
        this.userHash = userHash;
    }

    /**
     * Rejects with AUTH_INVALID an id that is empty, has leading or trailing whitespace, contains
     * an unpaired surrogate or a code point 0–31 or 127, or exceeds 64 code points. Length counts
     * code points, so an emoji made of two chars counts once.
     */
    public static UserIdentity create(String serverUrl, String userId) throws ProtocolException {
        Objects.requireNonNull(serverUrl, "serverUrl");
        String normalizedUrl = ImFacade.normalizeServerUrl(serverUrl);
        Objects.requireNonNull(userId, "userId");
        if (userId.isEmpty() || !userId.equals(userId.trim())) {
            throw new ProtocolException(ErrorCode.AUTH_INVALID, "userId cannot be empty or contain edge whitespace");
        }
        int pos = 0;
        int length = 0;
        while (pos < userId.length()) {
            char head = userId.charAt(pos);
            if (Character.isHighSurrogate(head)) {
                if (pos + 1 >= userId.length() || !Character.isLowSurrogate(userId.charAt(pos + 1))) {
                    throw new ProtocolException(ErrorCode.AUTH_INVALID, "userId contains invalid Unicode");
                }
            } else if (Character.isLowSurrogate(head)) {
                throw new ProtocolException(ErrorCode.AUTH_INVALID, "userId contains invalid Unicode");
            }
            int cp = userId.codePointAt(pos);
            if (cp <= 31 || cp == 127) {
                throw new ProtocolException(ErrorCode.AUTH_INVALID, "userId contains control characters");
            }
            length++;
            if (length > 64) {
                throw new ProtocolException(ErrorCode.AUTH_INVALID, "userId is too long");
            }
            pos += Character.charCount(cp);
        }
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(normalizedUrl.getBytes(StandardCharsets.UTF_8));
            // The zero byte separator keeps URL "a" with id "bc" from hashing the same as URL "ab"
            // with id "c".
            digest.update((byte) 0);
            byte[] hashBytes = digest.digest(userId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hashBytes.length * 2);
            for (byte b : hashBytes) {
                // Each byte becomes two lowercase hex digits, high nibble first, giving 64
                // characters.
                sb.append(Character.forDigit((b >>> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this is not expected at
            // runtime.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        return new UserIdentity(normalizedUrl, userId, hash);
    }

    public static UserIdentity fromJson(JSONObject json) throws ProtocolException {
        return new UserIdentity(
                CompatHelper.readString(json, "user_id", 64, false),
                CompatHelper.readString(json, "nickname", 80, true),
                CompatHelper.readValidatedString(json, "avatar", 4096, false)
        );
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("user_id", serverUrl)
                .put("nickname", userId)
                .put("avatar", userHash == null ? JSONObject.NULL : userHash);
    }
}
