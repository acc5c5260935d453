/*
 * Turns one response envelope, given as a status code and a line, into a typed chat result; kind
 * decides which parser runs. Kind 3 validates a page of conversation message search hits
 * (identity, size, strict descending order, cursor agreement) and returns a ConversationPage2.
 * Kind 4 hands the envelope data to GroupState.fromJson with the session's account id. Any other
 * kind validates a message-history page against its MessageQuery: it drops bad messages as issue
 * codes, may rebuild the conversation's last-message summary, reports each issue through
 * ChatDiagnostics and returns a ConversationRecord2. Each failure leaves fetch through sneakyThrow
 * as the original Throwable, not wrapped.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import app.chat2.ChatDiagnostics;
import app.chat2.Conversation;
import app.chat2.ConversationDescription;
import app.chat2.ConversationPage2;
import app.chat2.ConversationRecord2;
import app.chat2.ConversationSnapshot3;
import app.chat2.Fetcher;
import app.chat2.GroupState;
import app.chat2.Helpers;
import app.chat2.MediaAttachment;
import app.chat2.MemberKey;
import app.chat2.MemberRole;
import app.chat2.Message2;
import app.chat2.MessageSummary;
import app.chat2.MessageQuery;
import app.chat2.MessageType;
import app.chat2.Presence;
import app.chat2.ProtocolException;
import app.chat2.UserIdentity;
import app.chat2.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat2.ArgChecks;

import app.compat.CompatHelper;

import app.chat2.ListUtils;

import app.chat2.Triple;

import app.session.SessionTask;

import app.auth.User;

// Shared callback object; kind selects the behaviour of each entry point.
public final class CaptureSessionTask implements Fetcher {
    /**
     * Selects the parser in fetch: 3 for search pages, 4 for group state, and any other value for
     * message-list pages.
     */
    public final int kind;
    /**
     * Meaning depends on kind and is only checked by casts inside fetch. Kind 3: target is the
     * conversation id, source is the query text and extra is the starting cursor id or null. Kind
     * 4: target is the envelope description string, source goes to GroupState.fromJson and extra
     * is the SessionTask. Other kinds: target is the MessageQuery, source is the SessionTask and
     * extra is a string passed to ChatDiagnostics.reportEvent.
     */
    public final Object target, source, extra;

    /**
     * Either returns a fully validated result or throws. A ProtocolException from CompatHelper
     * ends the call, except for individual messages in a message-list page, which become issue
     * codes instead.
     */
    @Override
    public Object fetch(int code, String line) {
        // Catching Throwable lets checked exceptions such as ProtocolException cross this
        // interface method, which declares none, because sneakyThrow rethrows each one as it is.
        try {
            switch (this.kind) {
                case 3: {
                    Object data = CompatHelper.readEnvelopeData(code, line, "conversation message search");
                    if (!(data instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Conversation message search data must be an object");
                    }
                    JSONObject object = (JSONObject) data;
                    // The search echo must carry the conversation id (bounded at 512) and the
                    // query (bounded at 80), so a reply to a different search cannot be taken for
                    // this one.
                    String conversationId = CompatHelper.boundedString(object, "conversation_id", 512, false);
                    String query = CompatHelper.boundedString(object, "query", 80, false);
                    if (!((String) this.target).equals(conversationId) || !((String) this.source).equals(query)) {
                        throw CompatHelper.protocolError("Conversation message search identity changed");
                    }
                    JSONArray items = CompatHelper.requireArray(object, "items");
                    // A page holds at most 20 hits, so 21 items fail the whole page before any
                    // item is parsed.
                    if (items.length() > 20) {
                        throw CompatHelper.protocolError("Conversation message search page exceeds its limit");
                    }
                    int length = items.length();
                    ArrayList hits = new ArrayList<>(length);
                    // Every message id goes into this set, so a repeated id fails the page even
                    // when it would otherwise sort correctly.
                    Set seen = new LinkedHashSet<>();
                    // Starting from extra makes the first hit compare against the request's
                    // cursor; when extra is null, the first hit has no upper bound.
                    String previousId = (String) this.extra;
                    int index = 0;
                    // Hits must arrive in strictly descending order, below the starting cursor.
                    while (index < items.length()) {
                        Object item = items.opt(index);
                        if (!(item instanceof JSONObject)) {
                            throw CompatHelper.protocolError("Conversation message search item must be an object");
                        }
                        JSONObject itemObject = (JSONObject) item;
                        String messageId = CompatHelper.requireId(itemObject, "message_id");
                        UserProfile sender = UserProfile.fromJson(CompatHelper.requireObject(itemObject, "sender"));
                        String matchText = CompatHelper.boundedString(itemObject, "match_text", 200, false);
                        long createdAt = CompatHelper.requireLong(itemObject, "created_at");
                        MemberKey hit = new MemberKey(messageId, sender, matchText, createdAt);
                        // Example with cursor "100": hits "99" then "97" pass. A second "99" fails
                        // the seen check. A first hit of "100" or "101" fails because
                        // compareSequence against "100" is not negative.
                        if (!seen.add(messageId)
                                || previousId != null && CompatHelper.compareSequence(messageId, previousId) >= 0) {
                            throw CompatHelper.protocolError("Conversation message search order is invalid");
                        }
                        hits.add(hit);
                        index++;
                        previousId = messageId;
                    }
                    // next_cursor may be absent, but has_more must be present.
                    String nextCursor = CompatHelper.optString(object, "next_cursor");
                    boolean hasMore = CompatHelper.requireBoolean(object, "has_more");
                    String lastId;
                    if (hits.isEmpty()) {
                        lastId = null;
                    } else {
                        lastId = ((MemberKey) ListUtils.fromEnd(hits, 1)).jid;
                    }
                    // With has_more true, the page must be non-empty and next_cursor must equal
                    // the last hit's id. With has_more false, next_cursor must be absent. Example:
                    // hits "99","97" with has_more true need next_cursor "97"; "98" or null fails.
                    // An empty page with has_more true always fails because lastId is null.
                    if (hasMore ? lastId == null || !lastId.equals(nextCursor) : nextCursor != null) {
                        throw CompatHelper.protocolError("Conversation message search cursor is invalid");
                    }
                    return new ConversationPage2(hits, nextCursor, hasMore);
                }
                case 4: {
                    // The description passed to readEnvelopeData is the string in target, not a
                    // fixed label as in the other kinds.
                    Object data = CompatHelper.readEnvelopeData(code, line, (String) this.target);
                    // The account id comes from the User held as the target of the SessionTask in
                    // extra.
                    String accountId = ((User) ((SessionTask) this.extra).target).userId;
                    return GroupState.fromJson((String) this.source, accountId, data);
                }
                default: {
                    SessionTask session = (SessionTask) this.source;
                    // The signed-in account id is passed to Message2.fromJson so each message is
                    // parsed relative to this account.
                    String accountId = ((User) session.target).userId;
                    Object data = CompatHelper.readEnvelopeData(code, line, "message list");
                    if (!(data instanceof JSONObject)) {
                        throw CompatHelper.protocolError("Message list data must be an object");
                    }
                    JSONObject object = (JSONObject) data;
                    long deletionRevision = CompatHelper.requireLong(object, "deletion_revision");
                    // A negative deletion revision fails the page. Zero is accepted.
                    if (deletionRevision < 0L) {
                        throw CompatHelper.protocolError("Message deletion revision is invalid");
                    }
                    JSONObject page = CompatHelper.requireObject(object, "page");
                    String modeText = CompatHelper.boundedString(page, "mode", 16, false);
                    // Each valid code is mapped to its wire name, and the first one equal to the
                    // page's mode string is handled. If none matches, the loop ends and the error
                    // after it is thrown.
                    for (int mode : ArgChecks.validCodes(6)) {
                        String modeKey;
                        switch (mode) {
                            case 1:
                                modeKey = "latest";
                                break;
                            case 2:
                                modeKey = "before";
                                break;
                            case 3:
                                modeKey = "after";
                                break;
                            case 4:
                                modeKey = "around";
                                break;
                            case 5:
                                modeKey = "reset";
                                break;
                            case 6:
                                modeKey = "unchanged";
                                break;
                            default:
                                throw null;
                        }
                        if (modeKey.equals(modeText)) {
                            MessageQuery query = (MessageQuery) this.target;
                            // The returned mode must be one the request allows.
                            switch (ArgChecks.ordinal(query.queryType)) {
                                // Ordinal mapping: 0 and 1 allow only latest (1), 2 only before
                                // (2), 3 and 4 only after (3), 5 only around (4), and 6 either
                                // reset (5) or unchanged (6). Any other ordinal fails.
                                case 0:
                                case 1:
                                    if (mode != 1) {
                                        throw CompatHelper.protocolError("Message list mode does not match its request");
                                    }
                                    break;
                                case 2:
                                    if (mode != 2) {
                                        throw CompatHelper.protocolError("Message list mode does not match its request");
                                    }
                                    break;
                                case 3:
                                case 4:
                                    if (mode != 3) {
                                        throw CompatHelper.protocolError("Message list mode does not match its request");
                                    }
                                    break;
                                case 5:
                                    if (mode != 4) {
                                        throw CompatHelper.protocolError("Message list mode does not match its request");
                                    }
                                    break;
                                case 6:
                                    if (mode != 5 && mode != 6) {
                                        throw CompatHelper.protocolError("Message list mode does not match its request");
                                    }
                                    break;
                                default:
                                    throw CompatHelper.protocolError("Message list mode does not match its request");
                            }
                            // Page metadata is read before the mode branch because the unchanged
                            // branch also checks that every one of these values is empty or false.
                            boolean hasOlder = CompatHelper.requireBoolean(page, "has_older");
                            boolean hasNewer = CompatHelper.requireBoolean(page, "has_newer");
                            String startSeq = CompatHelper.optString(page, "start_seq");
                            String endSeq = CompatHelper.optString(page, "end_seq");
                            String anchorId = CompatHelper.optString(page, "anchor_mid");
                            JSONArray messagesJson = CompatHelper.requireArray(object, "messages");
                            ConversationRecord2 record;
                            // Unchanged pages (mode 6) carry no conversation and go to the
                            // calibration check in the else branch. Every other mode must include
                            // a full conversation object.
                            if (mode != 6) {
                                Conversation conversation = Conversation.fromJson(CompatHelper.requireObject(object, "conversation"));
                                String conversationId = conversation.conversationId;
                                String requestedId = query.conversationId;
                                if (!requestedId.equals(conversationId)) {
                                    throw CompatHelper.protocolError("Message list conversation identity changed");
                                }
                                int requestMode = query.queryType;
                                String targetId = conversation.targetId;
                                int conversationKind = conversation.type;
                                // For queryType 2, the resolved conversation must have type 1 when
                                // the query's targetType is 1 and type 2 otherwise, and its
                                // targetId must equal the query's. Example: targetType 1 with a
                                // type 2 conversation fails.
                                if (requestMode == 2
                                        && (conversationKind != (query.targetType == 1 ? 1 : 2) || !query.targetId.equals(targetId))) {
                                    throw CompatHelper.protocolError("Resolved conversation target identity changed");
                                }
                                // More than 30 messages fails the whole page, while individual bad
                                // messages below are only dropped.
                                if (messagesJson.length() > 30) {
                                    throw CompatHelper.protocolError("Message list returned too many messages");
                                }
                                int length = messagesJson.length();
                                ArrayList messages = new ArrayList<>(length);
                                // ids and seqs reject a second message with the same id or the
                                // same sequence even if the first copy was valid.
                                HashSet ids = new HashSet<>();
                                HashSet seqs = new HashSet<>();
                                // A LinkedHashSet keeps each issue code once, in the order it
                                // first occurred, which is the order reported later.
                                Set issues = new LinkedHashSet<>();
                                // previous is the last accepted message, not the last parsed one,
                                // so ordering is checked only among kept messages.
                                Message2 previous = null;
                                int index = 0;
                                String lastSeq;
                                // Invalid entries are dropped and recorded as issues instead of failing the page.
                                while (true) {
                                    int count = messagesJson.length();
                                    // lastSeq is assigned before the exit test so that Java sees
                                    // it as definitely assigned after the loop, even when
                                    // messagesJson is empty.
                                    lastSeq = conversation.lastSeq;
                                    if (index >= count) {
                                        break;
                                    }
                                    Object item = messagesJson.opt(index);
                                    boolean isObject = item instanceof JSONObject;
                                    // break parse skips the rest of this message but still reaches
                                    // index++, so one bad entry never stops the loop.
                                    parse: {
                                        if (!isObject) {
                                            issues.add("protocol.invalid_message");
                                        } else {
                                            Message2 message;
                                            try {
                                                message = Message2.fromJson((JSONObject) item, accountId);
                                            } catch (ProtocolException e) {
                                                issues.add("protocol.invalid_message");
                                                break parse;
                                            }
                                            // A message from a different conversation is not
                                            // dropped like other faults; it fails the whole page.
                                            if (!requestedId.equals(message.conversationId)) {
                                                throw CompatHelper.protocolError("Message belongs to another conversation");
                                            }
                                            Long messageDeletion = message.deletedAt;
                                            // A message whose deletedAt is later than the page's
                                            // deletion revision contradicts that revision and is
                                            // dropped.
                                            if (messageDeletion != null && messageDeletion > deletionRevision) {
                                                issues.add("protocol.invalid_message");
                                            } else if (conversationKind != 1 || message.system == null) {
                                                String seq = message.conversationSeq;
                                                // Accepted only if its sequence does not pass the
                                                // conversation's lastSeq and its updatedAt is no
                                                // later than the conversation's updatedAt.
                                                if (CompatHelper.compareSequence(seq, lastSeq) <= 0
                                                        && message.updatedAt <= conversation.updatedAt) {
                                                    // Both query bounds are exclusive: the sequence must
                                                    // be below beforeSeq and above the cursor when those
                                                    // are set. Example: cursor "10" and beforeSeq "20"
                                                    // accept "11" to "19" and drop "10" and "20".
                                                    String beforeSeq = query.getBeforeSeq();
                                                    if (beforeSeq == null || CompatHelper.compareSequence(seq, beforeSeq) < 0) {
                                                        String afterSeq = query.getCursor();
                                                        if (afterSeq == null || CompatHelper.compareSequence(seq, afterSeq) > 0) {
                                                            String messageId = message.messageId;
                                                            if (!ids.contains(messageId) && !seqs.contains(seq)) {
                                                                if (previous != null) {
                                                                    String previousSeq = previous.conversationSeq;
                                                                    // Sequences must rise strictly. Example: after "5",
                                                                    // a "5" or "4" is dropped as invalid. A higher
                                                                    // sequence that isNextSeq does not accept as next is
                                                                    // kept but adds a sequence_gap issue.
                                                                    if (CompatHelper.compareSequence(previousSeq, seq) >= 0) {
                                                                        issues.add("protocol.invalid_message");
                                                                        break parse;
                                                                    }
                                                                    if (!ConversationSnapshot3.isNextSeq(previousSeq, seq)) {
                                                                        issues.add("protocol.sequence_gap");
                                                                    }
                                                                }
                                                                ids.add(messageId);
                                                                seqs.add(seq);
                                                                messages.add(message);
                                                                previous = message;
                                                            } else {
                                                                issues.add("protocol.invalid_message");
                                                            }
                                                        } else {
                                                            issues.add("protocol.invalid_message");
                                                        }
                                                    } else {
                                                        issues.add("protocol.invalid_message");
                                                    }
                                                } else {
                                                    issues.add("protocol.invalid_message");
                                                }
                                            } else {
                                                issues.add("protocol.invalid_message");
                                            }
                                        }
                                    }
                                    index++;
                                }
                                // When paging before a bound, the last kept message must be the
                                // one isNextSeq places directly before beforeSeq; otherwise the
                                // window has a hole and a gap is recorded.
                                if (!messages.isEmpty() && query.getBeforeSeq() != null
                                        && !ConversationSnapshot3.isNextSeq(((Message2) ListUtils.fromEnd(messages, 1)).conversationSeq, query.getBeforeSeq())) {
                                    issues.add("protocol.sequence_gap");
                                }
                                // Likewise, when paging after a cursor, the first kept message
                                // must directly follow the cursor.
                                if (!messages.isEmpty() && query.getCursor() != null
                                        && !ConversationSnapshot3.isNextSeq(query.getCursor(), ((Message2) messages.get(0)).conversationSeq)) {
                                    issues.add("protocol.sequence_gap");
                                }
                                boolean empty = messages.isEmpty();
                                // Only jump queries (queryType 6) have an anchor, which is the
                                // query's cursor.
                                String anchorMessageId = query.queryType == 6 ? query.cursor : null;
                                boolean hasNewerResult;
                                if (empty) {
                                    // An empty result must claim no older or newer pages, no start
                                    // or end sequence, and no anchor unless this is a jump. Any
                                    // such claim is recorded as page_metadata rather than failing.
                                    if (hasOlder || hasNewer || startSeq != null || endSeq != null
                                            || anchorId != null && (requestMode == 6 ? anchorMessageId : null) == null) {
                                        issues.add("protocol.page_metadata");
                                    }
                                    // The server's anchor is cleared on a non-jump empty page, so
                                    // the unexpected-anchor check below does not throw there. A
                                    // jump's anchor is kept, and with no messages the anchor
                                    // search below finds nothing and fails.
                                    if ((requestMode == 6 ? anchorMessageId : null) == null) {
                                        anchorId = null;
                                    }
                                    // Both flags are forced false for an empty page whatever the
                                    // server said.
                                    hasOlder = false;
                                    hasNewerResult = false;
                                } else {
                                    Message2 first = (Message2) messages.get(0);
                                    Message2 last = (Message2) ListUtils.fromEnd(messages, 1);
                                    // hasNewer is computed locally: the page has newer messages
                                    // exactly when its last kept sequence is not the
                                    // conversation's lastSeq. The stored value is this one, not
                                    // the server's.
                                    hasNewerResult = !last.conversationSeq.equals(lastSeq);
                                    // The server's start_seq, end_seq and has_newer must match the
                                    // kept window, or a page_metadata issue is added. Dropped
                                    // messages can cause this even when the server's values were
                                    // correct.
                                    if (!first.conversationSeq.equals(startSeq) || !last.conversationSeq.equals(endSeq) || hasNewer != hasNewerResult) {
                                        issues.add("protocol.page_metadata");
                                    }
                                }
                                Triple summaryChange = null;
                                // A latest page that reaches the newest message must agree with the conversation summary;
                                // otherwise the summary is rebuilt from that message.
                                if ((mode == 1 || mode == 5) && !messages.isEmpty()) {
                                    Message2 last = (Message2) ListUtils.fromEnd(messages, 1);
                                    // The rebuild happens only when the last kept message is both
                                    // the conversation's newest sequence and its lastMid. If the
                                    // ids differ, nothing is rebuilt and the latest-window check
                                    // further on throws.
                                    if (lastSeq.equals(last.conversationSeq)) {
                                        String lastMessageId = conversation.lastMid;
                                        String messageId = last.messageId;
                                        if (lastMessageId.equals(messageId)) {
                                            MessageSummary summary = conversation.lastMessage;
                                            if (summary == null || !last.matches(summary)) {
                                                // The triple keeps the old summary and the original
                                                // conversation, because conversation is replaced a
                                                // few lines below.
                                                summaryChange = new Triple(summary, conversation, last);
                                                int conversationType = conversation.type;
                                                UserProfile sender;
                                                String senderName;
                                                // Sender nicknames are shown only in type 2
                                                // conversations. Other types get a null sender name.
                                                if (conversationType == 2 && (sender = last.sender) != null) {
                                                    senderName = sender.nickname;
                                                } else {
                                                    senderName = null;
                                                }
                                                MessageType system = MessageType.SYSTEM;
                                                MessageType type = last.type;
                                                UserIdentity actor;
                                                String previewText;
                                                // For a system message with an actor, the preview
                                                // text is the actor's userId instead of the message
                                                // text.
                                                if (type == system && (actor = last.system) != null) {
                                                    previewText = actor.userId;
                                                } else {
                                                    previewText = last.text;
                                                }
                                                MediaAttachment attachment = last.media;
                                                String attachmentName = attachment == null ? null : attachment.fileName;
                                                String seq = last.conversationSeq;
                                                long createdAt = last.createdAt;
                                                long revision = last.updatedAt;
                                                String senderId = last.senderId;
                                                int status = last.status;
                                                MessageSummary newSummary = new MessageSummary(messageId, seq, senderId, senderName, type,
                                                        status, previewText, attachmentName, createdAt, revision);
                                                boolean muted = conversation.muted;
                                                int state = conversation.state;
                                                String name = conversation.name;
                                                String avatar = conversation.avatar;
                                                UserProfile peer = conversation.peer;
                                                Presence presence = conversation.peerPresence;
                                                ConversationDescription description = conversation.group;
                                                Integer memberCount = conversation.memberCount;
                                                MemberRole role = conversation.groupRole;
                                                boolean allMuted = conversation.allMuted;
                                                long sendForbiddenUntil = conversation.sendForbiddenUntil;
                                                String readSeq = conversation.readSeq;
                                                String peerReadSeq = conversation.peerReadSeq;
                                                long announcementUpdatedAt = conversation.announcementUpdatedAt;
                                                boolean announcementUnread = conversation.announcementUnread;
                                                boolean mentionUnread = conversation.mentionUnread;
                                                long updatedAt = conversation.updatedAt;
                                                long lastMessageTime = conversation.lastMessageTime;
                                                int unreadCount = conversation.unreadCount;
                                                boolean pinned = conversation.pinned;
                                                // Every field is copied from the old conversation
                                                // except lastMessage, which becomes newSummary.
                                                // Adding a field to Conversation requires updating
                                                // this call.
                                                conversation = new Conversation(conversationId, conversationType, targetId, name,
                                                        avatar, peer, presence, description, memberCount, role, allMuted, sendForbiddenUntil,
                                                        lastMessageId, lastSeq, readSeq, peerReadSeq, announcementUpdatedAt, announcementUnread, mentionUnread,
                                                        updatedAt, lastMessageTime, newSummary, unreadCount, pinned, muted, state);
                                                issues.add("protocol.summary_mismatch");
                                            }
                                        }
                                    }
                                }
                                // Discards the anchor for anything but a jump query, so a stray
                                // anchor_mid on such a page is caught by the unexpected-anchor
                                // check.
                                if (requestMode != 6) {
                                    anchorMessageId = null;
                                }
                                // For a jump, the server's anchor_mid must equal the requested
                                // message id, and that message must be among the kept messages. A
                                // dropped anchor message therefore fails the whole page.
                                if (anchorMessageId != null) {
                                    Iterator iterator = messages.iterator();
                                    int found;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            found = 0;
                                            break;
                                        }
                                        if (anchorMessageId.equals(((Message2) iterator.next()).messageId)) {
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (!anchorMessageId.equals(anchorId) || found == 0) {
                                        throw CompatHelper.protocolError("Message jump anchor is inconsistent");
                                    }
                                } else if (anchorId != null) {
                                    throw CompatHelper.protocolError("Message page contains an unexpected anchor");
                                }
                                // Latest and reset windows are checked against the conversation
                                // after any summary rebuild, so the rebuilt summary is what
                                // last.matches is tested against.
                                if (mode == 1 || mode == 5) {
                                    boolean emptyWindow = messages.isEmpty();
                                    String currentLastSeq = conversation.lastSeq;
                                    if (emptyWindow) {
                                        // An empty latest window is allowed only when the
                                        // conversation's lastSeq is the string "0".
                                        if (!"0".equals(currentLastSeq)) {
                                            throw CompatHelper.protocolError("Latest message window is unexpectedly empty");
                                        }
                                    } else {
                                        Message2 last = (Message2) ListUtils.fromEnd(messages, 1);
                                        // When the window reaches the newest message, its last
                                        // message must be the conversation's lastSeq and lastMid
                                        // and match its summary, or the page fails.
                                        if (!hasNewerResult) {
                                            if (!currentLastSeq.equals(last.conversationSeq) || !conversation.lastMid.equals(last.messageId)) {
                                                throw CompatHelper.protocolError("Latest message window does not reach its summary");
                                            }
                                            MessageSummary summary = conversation.lastMessage;
                                            if (summary == null || !last.matches(summary)) {
                                                throw CompatHelper.protocolError("Latest message window does not reach its summary");
                                            }
                                        }
                                    }
                                }
                                String beforeSeq = query.getBeforeSeq();
                                String afterSeq = query.getCursor();
                                // Issue codes are copied in first-seen order. The record carries
                                // the query's own bounds, not the server's start and end
                                // sequences.
                                ArrayList issueList = new ArrayList<>(issues);
                                String recordConversationId = query.conversationId;
                                record = new ConversationRecord2(recordConversationId, conversation, messages, mode, hasOlder,
                                        hasNewerResult, beforeSeq, afterSeq, deletionRevision, issueList, summaryChange);
                            } else {
                                // An unchanged reply must contain a "conversation" key whose value
                                // is null, an empty messages array, no flags, sequences or anchor,
                                // and the same deletion revision the query already knew. Any
                                // difference fails the page.
                                if (!object.has("conversation") || !object.isNull("conversation")
                                        || messagesJson.length() != 0 || hasOlder || hasNewer || startSeq != null
                                        || endSeq != null || anchorId != null || query.knownDeletionRevision != deletionRevision) {
                                    throw CompatHelper.protocolError("Unchanged message calibration is inconsistent");
                                }
                                List messages = Collections.emptyList();
                                List issueList = Collections.emptyList();
                                String recordConversationId = query.conversationId;
                                // The unchanged record has no conversation, no messages, no issues
                                // and no summary change; it only confirms the deletion revision.
                                record = new ConversationRecord2(recordConversationId, null, messages, mode, false, false,
                                        null, null, deletionRevision, issueList, null);
                            }
                            // Report every locally repaired issue.
                            List issueCodes = record.issues;
                            // One diagnostic event is sent for each distinct issue code, each with
                            // the same path, mode and kept message ids.
                            if (!issueCodes.isEmpty()) {
                                int recordMode = record.mode;
                                String category = "message_list." + Helpers.modeName(recordMode).toLowerCase();
                                String path = query.toPath();
                                ExecutorService executor = ChatDiagnostics.executor;
                                for (String issue : (List<String>) issueCodes) {
                                    JSONObject details = new JSONObject();
                                    // If building the details object throws, that issue is not
                                    // reported and the loop moves on to the next code.
                                    try {
                                        details.put("path", path);
                                        details.put("recovery", "accepted_valid_messages");
                                        details.put("window_mode", Helpers.modeName(recordMode).toLowerCase(Locale.ROOT));
                                        List recordMessages = record.messages;
                                        JSONArray messageIds = new JSONArray();
                                        for (Message2 message : (List<Message2>) recordMessages) {
                                            messageIds.put(message.messageId);
                                        }
                                        details.put("message_ids", messageIds);
                                        // Every event includes a description of the whole page.
                                        // Summary mismatches also include a description of the
                                        // latest page.
                                        details.put("server_response", ChatDiagnostics.describePage(record));
                                        if ("protocol.summary_mismatch".equals(issue)) {
                                            details.put("summary_mismatch", ChatDiagnostics.describeLatestPage(record));
                                        }
                                    } catch (Exception e) {
                                        continue;
                                    }
                                    String conversationParam = ChatDiagnostics.getQueryParam(path, "conversation_id");
                                    // The message id for the report is taken from the query path's
                                    // mid parameter, or from around_mid when mid is absent.
                                    String messageParam = ChatDiagnostics.getQueryParam(path, "mid");
                                    if (messageParam == null) {
                                        messageParam = ChatDiagnostics.getQueryParam(path, "around_mid");
                                    }
                                    // A fresh Exception whose message is the issue code is
                                    // attached to each report. It is never thrown.
                                    Exception error = new Exception(issue);
                                    ChatDiagnostics.reportEvent((String) this.extra, session, "serious", issue,
                                            "Message history response was repaired locally", category, conversationParam,
                                            messageParam, null, true, details, error);
                                }
                            }
                            return record;
                        }
                    }
                    // Reached only when the page's mode string matched none of the six names.
                    throw CompatHelper.protocolError("Message list mode is invalid");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores the four values without checks. A wrong type shows up only as a ClassCastException
     * when fetch casts it, which sneakyThrow then rethrows.
     */
    public CaptureSessionTask(Object target, Object source, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.extra = extra;
    }

    // Rethrows checked exceptions unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the inferred type T lets the original Throwable be thrown as it
        // is. The RuntimeException return type lets callers write throw sneakyThrow(e) so the
        // compiler treats the call as ending the method.
        throw (T) thrown;
    }
}
