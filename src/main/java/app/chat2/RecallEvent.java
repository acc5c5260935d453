/*
 * Holds four loosely typed fields that serve different roles depending on which constructor made
 * the object. fromPayload validates a message.recalled realtime event and keeps the previous
 * timestamp, the summary JSON text, the Conversation and the recalled Message2; getPeerId and
 * getMessage read that form back. The search constructor makes it a ResultCallback3 for a
 * ConversationSearchFragment page, where onResult and onFailure drop replies whose sequence or
 * query no longer match. The file constructor cleans a file name, bounds it to 240 UTF-8 bytes and
 * stores a SHA-256 hex key of owner, peer and name.
 */
package app.chat2;

import app.chat.RealtimeProtocol;
import app.compat.CompatHelper;
import app.ui.ConversationSearchFragment;
import app.ui.MediaCacheManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import org.json.JSONObject;

public final class RecallEvent implements ResultCallback3
{
    /**
     * Holds the previous update time in the recall form, the search sequence in the search form, a
     * non-negative id in the file form, or the Uri constructor's long.
     */
    public final long updatedAt;

    /**
     * Holds the summary JSON text, the search query, the trimmed peer id, or the Uri constructor's
     * String, depending on the constructor.
     */
    public final String conversationId;

    /**
     * Holds the Conversation, the page cursor (null for a first page), the cleaned file name, or
     * the first Uri. Readers cast it, so reading the wrong form throws ClassCastException.
     */
    public final Object target;

    /**
     * Holds the recalled Message2, the owning search fragment, the hex SHA-256 key, or the second
     * Uri, depending on the constructor.
     */
    public final Object digest;

    public RecallEvent(
            long updatedAt,
            String conversationId,
            Conversation conversation,
            Message2 message)
    {
        this.updatedAt = updatedAt;
        this.conversationId = conversationId;
        target = conversation;
        digest = message;
    }

    /**
     * Parses a message.recalled event for ownerId's view, throwing a protocol error unless the
     * event, its conversation summary and the recalled message agree with each other.
     */
    public static RecallEvent fromPayload(RealtimeEvent event, String ownerId)
            throws ProtocolException
    {
        if (!"message.recalled".equals(event.type)) {
            throw CompatHelper.protocolError(
                    "Realtime event is not message.recalled"
            );
        }
        JSONObject payload = event.data();
        long previousUpdatedAt = CompatHelper.readNonNegativeLong(
                payload,
                "previous_updated_at"
        );
        // A recall may carry no unread delta or a delta of 0; any other value, such as -1, throws.
        Integer change =
                RealtimeProtocol.parseUnreadDelta(payload);
        if (change != null && change != 0) {
            throw CompatHelper.protocolError(
                    "Message recall must not change unread count"
            );
        }
        JSONObject summary = CompatHelper.readObject(
                payload,
                "conversation"
        );
        RealtimeProtocol.validateConversationPayload(summary);
        // For a "friend" conversation the delta must be present, so it is exactly 0 after the
        // check above, and unread_count, pinned, muted and state must all be non-null.
        if ("friend".equals(summary.optString("type"))
                && (change == null
                        || summary.isNull("unread_count")
                        || summary.isNull("pinned")
                        || summary.isNull("muted")
                        || summary.isNull("state"))) {
            throw CompatHelper.protocolError(
                    "Direct recall event is missing recipient state"
            );
        }
        Conversation conversation = Conversation.fromJson(
                RealtimeProtocol.normalizeConversation(summary)
        );
        Message2 message = Message2.fromJson(
                CompatHelper.readObject(payload, "message"),
                ownerId
        );
        // The message must have status 2, belong to this conversation, and have updatedAt equal to
        // recalledAt and to the conversation's updatedAt. It must not sit beyond lastSeq. The
        // conversation's updatedAt must exceed previous_updated_at: previous 100 with updatedAt
        // 100 throws.
        if (message.status != 2
                || !conversation.conversationId.equals(
                        message.conversationId
                )
                || message.recalledAt == null
                || message.updatedAt != message.recalledAt
                || message.updatedAt != conversation.updatedAt
                || previousUpdatedAt >= conversation.updatedAt
                || CompatHelper.compareByLengthThenValue(
                        message.conversationSeq,
                        conversation.lastSeq
                ) > 0) {
            throw CompatHelper.protocolError(
                    "Realtime recalled message is inconsistent"
            );
        }
        // lastMid naming this message and lastSeq naming its sequence must agree; a summary where
        // only one of them matches is rejected.
        boolean isLastMessage = conversation.lastMid.equals(message.messageId);
        if (isLastMessage
                != conversation.lastSeq.equals(
                        message.conversationSeq
                )) {
            throw CompatHelper.protocolError(
                    "Realtime recall last-message summary is stale"
            );
        }
        MessageSummary lastMessage = conversation.lastMessage;
        // When it is the last message, the summary's lastMessage must exist and pass
        // message.matches.
        if (isLastMessage
                && (lastMessage == null
                        || !message.matches(lastMessage))) {
            throw CompatHelper.protocolError(
                    "Realtime recall last-message summary is stale"
            );
        }
        // conversationId receives the summary's JSON text, not the conversation's id; getPeerId
        // reads the id from the Conversation instead.
        return new RecallEvent(
                previousUpdatedAt,
                summary.toString(),
                conversation,
                message
        );
    }

    public String getPeerId()
    {
        return ((Conversation) target).conversationId;
    }

    public Message2 getMessage()
    {
        return ((Message2) digest);
    }

    /**
     * Search form only: applies a page to the fragment, unless a newer search with a different
     * sequence or a changed trimmed query has replaced this request.
     */
    @Override
    public void onResult(Object result)
    {
        final ConversationPage2 page =
                (ConversationPage2) result;
        RecallEvent request = this;
        ConversationSearchFragment convList = ((ConversationSearchFragment) request.digest);
        long currentSequence = convList.searchSequence;
        long requestSequence = request.updatedAt;
        if (requestSequence != currentSequence) {
            return;
        }
        CharSequence currentQuery = convList.query.trim();
        String requestQuery = request.conversationId;
        if (!requestQuery.equals(currentQuery))
            return;
        Object cursor = (String) request.target;
        // A null cursor marks a first page, which replaces the results. A later page is appended
        // with duplicates by jid dropped and order kept: shown [a, b] plus page [b, c] gives [a,
        // b, c].
        if (cursor == null) {
            convList.results =
                    page.conversations;
        } else {
            Set set = new LinkedHashSet();
            // Start from the result currently displayed and append only new entries.
            ArrayList arrays = new ArrayList(convList.results);
            Iterator iter = convList.results.iterator();
            while (iter.hasNext()) {
                MemberKey jid = (MemberKey) iter.next();
                set.add(jid.jid);
            }
            Iterator iterator2 =
                    page.conversations.iterator();
            while (iterator2.hasNext()) {
                MemberKey jid2 =
                        (MemberKey) iterator2.next();
                if (set.add(jid2.jid)) {
                    arrays.add(jid2);
                }
            }
            // The merged list is wrapped as unmodifiable, so the next page copies it into a new
            // ArrayList rather than editing it.
            convList.results =
                    Collections.unmodifiableList(arrays);
        }
        // The page's cursor becomes lastQuery for the next request, and loading flags and the
        // error are cleared before the UI refresh.
        convList.lastQuery = page.cursor;
        convList.hasMore = page.hasMore;
        convList.loading = false;
        convList.searching = false;
        convList.lastError = null;
        convList.updateUi();
    }

    /**
     * Uses the same staleness checks as onResult. Loading flags are cleared for any current
     * request, but only a first-page failure empties the results, records the error and refreshes
     * the UI. A failure on a later page keeps what is shown.
     */
    @Override
    public void onFailure(ProtocolException t)
    {
        RecallEvent request = this;
        ConversationSearchFragment convList = ((ConversationSearchFragment) request.digest);
        long currentSequence = convList.searchSequence;
        long requestSequence = request.updatedAt;
        if (requestSequence != currentSequence) {
            return;
        }
        CharSequence currentQuery = convList.query.trim();
        String requestQuery = request.conversationId;
        if (!requestQuery.equals(currentQuery))
            return;
        convList.loading = false;
        convList.searching = false;
        if (((String) request.target) == null) {
            convList.results =
                    Collections.emptyList();
            convList.lastError = t;
            convList.updateUi();
        }
    }

    /**
     * Uri form: stores the two Uris in target and digest, and the long and String in updatedAt and
     * conversationId, with no checks.
     */
    public RecallEvent(
            android.net.Uri startTime,
            String peerId,
            long conversationId,
            android.net.Uri scope) {
        this.target = startTime;
        this.conversationId = peerId;
        this.updatedAt = conversationId;
        this.digest = scope;
    }

    /**
     * Search form: stores the fragment, sequence, query and cursor that onResult and onFailure
     * compare and update.
     */
    public RecallEvent(ConversationSearchFragment fragment, long sequence, String query, String cursor) {
        this.digest = fragment;
        this.updatedAt = sequence;
        this.conversationId = query;
        this.target = cursor;
    }

    /**
     * File form: builds a cleaned file name for the trimmed peerId and a SHA-256 key from ownerId,
     * that peer id and that name.
     */
    public RecallEvent(long conversationId, String ownerId, String peerId, String fileName) {
        super();
        this.conversationId = peerId.trim();
        String cleanName = fileName.trim();
        if (cleanName.isEmpty()) {
            cleanName = "file";
        }
        MediaCacheManager cacheManager = MediaCacheManager.instance;

        // Replace characters that are not safe in a file name.
        cleanName = Normalizer.normalize(cleanName.trim(), Normalizer.Form.NFC)
                .replaceAll("[\\p{Cntrl}<>:\"/\\\\|?*]", "_");

        // After the replacement, "a/b?.txt" reads "a_b_.txt". This loop then strips trailing dots
        // and spaces, so "notes. ." becomes "notes".
        while (cleanName.endsWith(".") || cleanName.endsWith(" ")) {
            cleanName = cleanName.substring(0, cleanName.length() - 1);
        }
        // A name reduced to nothing, such as "...", falls back to "file".
        if (cleanName.isEmpty() || ".".equals(cleanName) || "..".equals(cleanName)) {
            cleanName = "file";
        }
        // An extension is kept only when its dot is not the first char and it spans at most 12
        // chars including the dot. So ".pdf" is kept, while a 20-char tail after the last dot is
        // not.
        if (cleanName.getBytes(StandardCharsets.UTF_8).length > 240) {
            int dot = cleanName.lastIndexOf('.');
            String extension;
            if (dot > 0 && cleanName.length() - dot <= 12) {
                extension = cleanName.substring(dot);
            } else {
                extension = "";
            }
            // Keep the extension intact; only the prefix is reduced, a code point at a
            // time, so the whole name stays within 240 UTF-8 bytes.
            int prefixBudget = 240 - extension.getBytes(StandardCharsets.UTF_8).length;
            String prefix = extension.isEmpty()
                    ? cleanName
                    : cleanName.substring(0, dot);
            StringBuilder bounded = new StringBuilder();
            int used = 0;
            // Appending whole code points means a surrogate pair is never split. For example, 300
            // 'a's plus ".pdf" give a budget of 236 bytes, and the result is 236 'a's plus ".pdf",
            // 240 bytes in all.
            for (int index = 0; index < prefix.length(); ) {
                int codePoint = prefix.codePointAt(index);
                String part = new String(Character.toChars(codePoint));
                int partBytes = part.getBytes(StandardCharsets.UTF_8).length;
                if (used + partBytes > prefixBudget) {
                    break;
                }
                bounded.append(part);
                used += partBytes;
                index += Character.charCount(codePoint);
            }
            // If not even one code point fits the budget, "file" is used as the prefix.
            if (bounded.length() == 0) {
                bounded.append("file");
            }
            cleanName = bounded.append(extension).toString();
        }
        this.target = cleanName;
        // Negative ids are clamped to 0.
        this.updatedAt = Math.max(0L, conversationId);

        // Newline separators keep the fields apart in the hash input: owner "ab" with peer "c"
        // hashes differently from owner "a" with peer "bc".
        String raw = ownerId + "\n" + this.conversationId + "\n" + this.target;

        try {
            MessageDigest sha;
            sha = MessageDigest.getInstance("SHA-256");
            byte[] hash =
                    sha.digest(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));

            StringBuilder builder = new StringBuilder(hash.length * 2);

            // %02x on a byte prints two lowercase hex digits even for negative bytes, so the
            // 32-byte hash becomes a 64-char key.
            for (byte b : hash) {
                builder.append(
                        String.format(
                                Locale.ROOT,
                                "%02x",
                                b
                        )
                );
            }
            this.digest = builder.toString();
        } catch (NoSuchAlgorithmException unreachable) {
            throw new IllegalStateException(
                    "SHA-256 is unavailable",
                    unreachable
            );
        }
        
    }

}
