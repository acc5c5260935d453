/*
 * Serves two roles through one set of fields. parse validates a conversation.typing realtime event
 * and returns an instance holding the expiry, send time, conversation id and typing flag. An
 * instance built with a NoticeListFragment instead holds the fragment, a request id, an append
 * flag and a since value. As a ResultCallback3, it applies a notice page or an error to that
 * fragment only while the request id still matches.
 */
package app.chat2;

import app.compat.CompatHelper;
import app.conversation.ConversationSpec;
import app.ui.NoticeListFragment;
import app.ui.ViewUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TypingEvent implements ResultCallback3 {
    public final long expiresAt;
    public final boolean typing;

    public final long receivedAt;
    public final Object conversationId;

    public TypingEvent(long times, long currentTime, String id, boolean isTyping) {
        this.conversationId = id;
        this.typing = isTyping;
        this.expiresAt = times;
        this.receivedAt = currentTime;
    }

    public TypingEvent(NoticeListFragment fragment, long requestId, boolean append, long since) {
        this.conversationId = fragment;
        this.expiresAt = requestId;
        this.typing = append;
        this.receivedAt = since;
    }

    public static TypingEvent parse(RealtimeEvent realtimeEvent) throws ProtocolException {
        if (!"conversation.typing".equals(realtimeEvent.type)) {
            throw CompatHelper.protocolError("Realtime event is not a typing update");
        }

        UserProfile userProfile = UserProfile.fromJson(
                CompatHelper.readObject(realtimeEvent.data(), "user"));
        String string = CompatHelper.readString(realtimeEvent.data(), "conversation_id", 512, false);

        String useridString = userProfile.userId;
        // The event must belong to a direct conversation. The expected id is built from the user
        // id the same way fromSpec builds friend ids, and any other conversation id is rejected.
        MessageQuery messageQuery = MessageQuery.fromSpec(
                new ConversationSpec(1, useridString));
        if (!messageQuery.conversationId.equals(string)) {
            throw CompatHelper.protocolError("Typing user does not match the direct conversation");
        }

        boolean readBoolean = CompatHelper.readBoolean(realtimeEvent.data(), "typing");
        long nonNegativeLong = CompatHelper.readNonNegativeLong(realtimeEvent.data(), "expires_at");
        // expires_at must be nonzero and at most 30000 past sentAt, and a typing start must not
        // expire before it was sent. Example: with sentAt 1000, 31000 passes and 31001 fails. 500
        // fails when typing is true but passes when it is false.
        if (nonNegativeLong != 0 && nonNegativeLong <= 30000 + realtimeEvent.sentAt
                && (!readBoolean || nonNegativeLong >= realtimeEvent.sentAt)) {

            return new TypingEvent(nonNegativeLong, realtimeEvent.sentAt,
                    string, readBoolean);
        }

        throw CompatHelper.protocolError("Typing expiry is invalid");
    }

    @Override
    public final void onFailure(ProtocolException protocolException) {
        NoticeListFragment listViewFragment = (NoticeListFragment) conversationId;
        // A response to an older request id is ignored so that it cannot overwrite the state of a
        // newer load.
        if (expiresAt != listViewFragment.requestId) {
            return;
        }
        listViewFragment.loading = false;
        listViewFragment.refreshing = false;
        listViewFragment.loadingMore = false;
        listViewFragment.failed = true;
        listViewFragment.lastError = protocolException;
        // wasAppend records whether the failed load was an append.
        listViewFragment.wasAppend = typing;
        listViewFragment.updateUi();
    }

    @Override
    public final void onResult(Object localNoticePage) {
        ItemPage noticePage = (ItemPage) localNoticePage;
        NoticeListFragment listViewFragment = (NoticeListFragment) conversationId;
        if (expiresAt != listViewFragment.requestId) {
            return;
        }

        List merged = listViewFragment.items;
        List<SocialNotice> remoteList;
        Map<String, SocialNotice> unionMap;
        // Append: local items are inserted first, then each remote item joins or replaces an entry
        // under its noticeId via pickBetterCandidate, which receives null for ids not held
        // locally. LinkedHashMap keeps insertion order until the sort.
        if (typing) {
            unionMap = new LinkedHashMap<>();
            for (SocialNotice localItem : (List<SocialNotice>) merged) {
                unionMap.put(localItem.noticeId, localItem);
            }
            for (SocialNotice remoteItem : (List<SocialNotice>) noticePage.items) {
                String id = remoteItem.noticeId;
                SocialNotice existingItem = unionMap.get(id);
                SocialNotice preferredItem = ViewUtils.pickBetterCandidate(existingItem, remoteItem);
                unionMap.put(id, preferredItem);
            }

            merged.clear();
            merged.addAll(unionMap.values());
            // Both branches sort the merged list with ConversationComparator(14).
            Collections.sort(merged, new ConversationComparator(14));
        } else {
            // Refresh: the remote page becomes the base. Local items missing from it are dropped
            // unless they changed after since.
            remoteList = noticePage.items;

            unionMap = new LinkedHashMap<>();
            for (SocialNotice remoteItem : remoteList) {
                unionMap.put(remoteItem.noticeId, remoteItem);
            }
            // Keep local items that changed after the request was issued
            Map<String, Long> timestampMap = listViewFragment.cache;
            for (SocialNotice remoteNotice : (List<SocialNotice>) merged) {
                Long remoteNoticeTimestamp = timestampMap.get(remoteNotice.noticeId);
                // A local item is kept only if cache holds a timestamp above since.
                // pickBetterCandidate then chooses between the remote version, which is null if
                // the page lacks it, and the local one.
                if (remoteNoticeTimestamp != null && remoteNoticeTimestamp > receivedAt) {
                    String remoteNoticeId = remoteNotice.noticeId;
                    SocialNotice remoteNoticeCopy = remoteNotice;
                    remoteNotice = unionMap.get(remoteNoticeId);
                    remoteNotice = ViewUtils.pickBetterCandidate(remoteNotice, remoteNoticeCopy);
                    unionMap.put(remoteNoticeId, remoteNotice);
                }
            }
            merged.clear();
            merged.addAll(unionMap.values());
            Collections.sort(merged, new ConversationComparator(14));
        }

        listViewFragment.loading = false;
        listViewFragment.refreshing = false;
        listViewFragment.loadingMore = false;
        listViewFragment.failed = false;
        // hasMore and cursor take the page's values after either branch.
        listViewFragment.hasMore = noticePage.hasMore;
        listViewFragment.cursor = noticePage.cursor;

        listViewFragment.lastError = null;
        listViewFragment.wasAppend = false;

        listViewFragment.updateUi();
    }
}
