package app.chat2;

import app.compat.CompatHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the replies of the friend-request center's operations (ChatClient.submitFriendOperation):
 * 1 user lookup by username, a ConfigHolder (null profile when no user has the name); 2 a page of
 * notices, an ItemPage; 3 one notice, a SocialNotice; 4 a friend request, a VerificationResult;
 * 5 an answered notice, a CodedValue. Replies carry no unread count, so the count slots hold -1
 * and the home snapshot keeps its own.
 */
public final class FriendOperationParser implements Fetcher {
    public final int kind;

    public FriendOperationParser(int kind) {
        this.kind = kind;
    }

    @Override
    public Object fetch(int status, String body) throws ProtocolException {
        switch (kind) {
            case 1: {
                Object data;
                try {
                    data = CompatHelper.readEnvelopeData(status, body, "user lookup");
                } catch (ProtocolException error) {
                    if (error.code == ErrorCode.PROFILE_NOT_FOUND) {
                        return new ConfigHolder(null);
                    }
                    throw error;
                }
                JSONObject profile = object(data, "User lookup");
                return new ConfigHolder(ConversationProfile.parse(profile,
                        CompatHelper.readString(profile, "conversation_id", 512, false)));
            }
            case 2: {
                JSONObject page = object(CompatHelper.readEnvelopeData(status, body, "social notices"), "Notice page");
                JSONArray items = CompatHelper.readArray(page, "items");
                ArrayList notices = new ArrayList(items.length());
                for (int index = 0; index < items.length(); index++) {
                    notices.add(SocialNotice.parse(object(items.opt(index), "Notice")));
                }
                boolean hasMore = CompatHelper.readBoolean(page, "has_more");
                String cursor = CompatHelper.readValidatedString(page, "next_cursor", 2048, false);
                if (hasMore == (cursor == null)) {
                    throw CompatHelper.protocolError("Notice page cursor is invalid");
                }
                return new ItemPage(notices, -1, cursor, hasMore);
            }
            case 3:
                return SocialNotice.parse(object(CompatHelper.readEnvelopeData(status, body, "social notice"), "Notice"));
            case 4: {
                JSONObject reply = object(CompatHelper.readEnvelopeData(status, body, "friend request"), "Friend request reply");
                SocialNotice notice = SocialNotice.parse(CompatHelper.readObject(reply, "notice"));
                // Accepted: the two users are friends now; otherwise a pending request is the one
                // this send stored.
                return new VerificationResult(notice.status == SocialNotice.STATUS_ACCEPTED,
                        notice.status == SocialNotice.STATUS_PENDING);
            }
            case 5: {
                JSONObject reply = object(CompatHelper.readEnvelopeData(status, body, "friend request answer"),
                        "Friend request answer");
                return new CodedValue(-1, SocialNotice.parse(CompatHelper.readObject(reply, "notice")));
            }
            default:
                throw new IllegalStateException("No friend request reply of kind " + kind);
        }
    }

    private static JSONObject object(Object data, String label) throws ProtocolException {
        if (!(data instanceof JSONObject)) {
            throw CompatHelper.protocolError(label + " must be an object");
        }
        return (JSONObject) data;
    }
}
