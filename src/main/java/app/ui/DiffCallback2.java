/*
 * Supplies RecyclerView diffing rules for five row types, chosen once by the kind passed to the
 * constructor: 0 for MessageItem, 1 for ChatMessage, 2 for Conversation, 3 for FriendRow, and any
 * other value for GroupMembership. areItemsTheSame matches rows by their stable key or id, and
 * areContentsTheSame compares only the fields each row shows. Each branch casts both arguments
 * without checking, so a callback built with the wrong kind throws ClassCastException on its first
 * comparison.
 */
package app.ui;

import app.chat2.Conversation;
import app.chat2.GroupMembership;
import app.chat2.SocialNotice;
import app.chat2.UserProfile;
import app.chat2.ReplyRef;
import app.chat2.ArgChecks;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/**
 * kind is fixed for the life of the callback, so one instance diffs exactly one row type.
 */
public final class DiffCallback2 extends DiffUtil.ItemCallback {
    public final int kind;

    public DiffCallback2(int kind) { this.kind = kind; }

    @Override
    public final boolean areItemsTheSame(Object oldItem, Object newItem) {
        if (kind == 0) { MessageItem a = (MessageItem) oldItem, b = (MessageItem) newItem;
            // A message counts as the same item only when both view type and key match.
            return a.type == b.type && a.key.equals(b.key); }
        // Chat rows are matched by key alone, so a change of type on the same key still counts as
        // the same item and goes to areContentsTheSame.
        if (kind == 1) { ChatMessage a = (ChatMessage) oldItem, b = (ChatMessage) newItem; return a.key.equals(b.key); }
        if (kind == 2) { Conversation a = (Conversation) oldItem, b = (Conversation) newItem; return a.conversationId.equals(b.conversationId); }
        if (kind == 3) { FriendRow a = (FriendRow) oldItem, b = (FriendRow) newItem; return a.key.equals(b.key); }
        // Fallback for every kind other than 0 to 3, including negative values.
        GroupMembership a = (GroupMembership) oldItem, b = (GroupMembership) newItem;
        return a.groupId.equals(b.groupId);
    }

    @Override
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        if (kind == 0) {
            MessageItem old = (MessageItem) oldItem, item = (MessageItem) newItem;
            // Every shown field must match; the quote is compared by content.
            return old.sameContent(item) && sameQuote(old.quote, item.quote);
        }
        if (kind == 1) {
            ChatMessage old = (ChatMessage) oldItem, item = (ChatMessage) newItem;
            // title and member may be null and go through Objects.equals, while the int and
            // enum-like fields are compared by value.
            return old.type == item.type
                    && Objects.equals(old.title, item.title)
                    && Objects.equals(old.member, item.member)
                    && old.state == item.state
                    && old.count == item.count;
        }
        if (kind == 2) {
            Conversation old = (Conversation) oldItem, item = (Conversation) newItem;
            // lastMid, name and avatar are called with equals on the old item, so they must be
            // non-null there; memberCount may be null on either side.
            return old.updatedAt == item.updatedAt && old.unreadCount == item.unreadCount
                    && old.pinned == item.pinned && old.muted == item.muted
                    && old.announcementUpdatedAt == item.announcementUpdatedAt
                    && old.announcementUnread == item.announcementUnread
                    && old.lastMid.equals(item.lastMid)
                    && old.name.equals(item.name) && old.avatar.equals(item.avatar)
                    && Objects.equals(old.memberCount, item.memberCount);
        }
        if (kind == 3) {
            FriendRow old = (FriendRow) oldItem, item = (FriendRow) newItem;
            // Cheap row-level fields are checked first so a mismatch returns before the nested
            // notice and profile are read.
            if (old.viewType != item.viewType || old.state != item.state
                    || !Objects.equals(old.title, item.title) || old.pending != item.pending) return false;
            SocialNotice a = old.notice, b = item.notice;
            // If either notice is null the rows match only when both are null.
            if (a == null || b == null) return Objects.equals(a, b);
            // Once both notices are present, each must have a non-null counterpart, because its
            // fields are read without a null check.
            UserProfile ap = a.getCounterpart(), bp = b.getCounterpart();
            return a.noticeId.equals(b.noticeId) && ArgChecks.sameValue(a.type, b.type)
                    && ArgChecks.sameValue(a.direction, b.direction) && a.updatedAt == b.updatedAt
                    && ArgChecks.sameValue(a.status, b.status) && a.message.equals(b.message)
                    && a.canAccept == b.canAccept
                    && ap.userId.equals(bp.userId) && ap.nickname.equals(bp.nickname)
                    && ap.avatar.equals(bp.avatar) && ap.profileUpdatedAt == bp.profileUpdatedAt
                    && Objects.equals(a.group == null ? null : a.group.groupId,
                    b.group == null ? null : b.group.groupId)
                    && Objects.equals(a.getGroupName(), b.getGroupName())
                    && Objects.equals(a.group == null ? null : a.group.avatar,
                    b.group == null ? null : b.group.avatar);
        }
        // Group rows rely on GroupMembership.equals for the content check.
        return ((GroupMembership) oldItem).equals((GroupMembership) newItem);
    }

    private static boolean sameQuote(ReplyRef a, ReplyRef b) {
        // Two null quotes match, and one null against one set quote does not; otherwise the id
        // must match by equals, and senderId, text and preview go through MessageItem.isSame.
        return (a == null || b == null) ? a == b
                : a.messageId.equals(b.messageId) && MessageItem.isSame(a.senderId, b.senderId)
                && MessageItem.isSame(a.text, b.text) && a.type == b.type
                && MessageItem.isSame(a.preview, b.preview);
    }

    @Override
    public Object getChangePayload(Object oldItem, Object newItem) {
        // Only message rows return a custom payload.
        if (kind == 0) {
            MessageItem old = (MessageItem) oldItem, item = (MessageItem) newItem;
            // When both versions carry an expandKey, the shared ChatMessageAdapter.lock object is
            // returned as the payload so the adapter can do a partial rebind; in every other case
            // null is returned and the row is fully rebound.
            return old.expandKey != null && item.expandKey != null ? ChatMessageAdapter.lock : null;
        }
        // Other kinds keep DiffUtil's default payload behaviour.
        return super.getChangePayload(oldItem, newItem);
    }
}
