/*
 * Immutable snapshot of one conversation's peer profile: membership settings, user, presence,
 * friend or stranger relation, remark and display name, and the actions allowed on the peer. parse
 * builds it from a server payload and throws when settings, relation or permissions contradict
 * each other. merge, withUser, withSummary and withReportDisabled each fold one kind of update
 * into a copy, and hand back the same instance when nothing changes, so callers can detect change
 * by identity. equals and hashCode take the user apart field by field instead of going through the
 * user object.
 */
package app.chat2;

import app.compat.CompatHelper;
import java.util.Objects;
import org.json.JSONObject;

public final class ConversationProfile
{
    public final String conversationId;

    /**
     * Availability, pinnable, pinned and muted flags. parse checks them for consistency, and
     * withSummary rebuilds them from a conversation summary.
     */
    public final ConversationMembership settings;

    public final UserProfile user;

    public final Presence presence;

    /**
     * 1 for a friend and 2 for a stranger, as parse maps the relation status; merge throws on an
     * update that would flip it.
     */
    public final int relation;

    public final boolean blocked;

    public final String remark;

    /**
     * Name shown for the peer. merge switches it to the user's nickname when the user changes, no
     * remark is set and no relation profile comes with the update.
     */
    public final String displayName;

    /**
     * When built by parse, either "#" or one letter A-Z.
     */
    public final String initial;

    /**
     * Timestamp of the relation data; merge keeps the newer of this and an incoming relation
     * profile's value.
     */
    public final long updatedAt;

    /**
     * The five can* flags come from the permissions object; parse requires a blocked profile to
     * deny messaging and adding while allowing blocking.
     */
    public final boolean canMessage;

    public final boolean canSetRemark;

    public final boolean canAddFriend;

    public final boolean canBlockUser;

    public final boolean canReportUser;

    public ConversationProfile(
            String conversationId,
            ConversationMembership settings,
            UserProfile user,
            Presence presence,
            int relation,
            boolean blocked,
            String remark,
            String displayName,
            String initial,
            long updatedAt,
            boolean canMessage,
            boolean canSetRemark,
            boolean canAddFriend,
            boolean canBlockUser,
            boolean canReportUser)
    {
        this.conversationId = conversationId;
        this.settings = settings;
        this.user = user;
        this.presence = presence;
        this.relation = relation;
        this.blocked = blocked;
        this.remark = remark;
        this.displayName = displayName;
        this.initial = initial;
        this.updatedAt = updatedAt;
        this.canMessage = canMessage;
        this.canSetRemark = canSetRemark;
        this.canAddFriend = canAddFriend;
        this.canBlockUser = canBlockUser;
        this.canReportUser = canReportUser;
    }

    /**
     * Builds a profile for the conversation the caller asked about, reading the settings, user,
     * relation, permissions and presence objects from the payload, and throws a protocol error
     * when any check below fails.
     */
    public static ConversationProfile parse(JSONObject payload, String requestedConversationId)
            throws ProtocolException
    {
        String conversationId = CompatHelper.readString(
                payload,
                "conversation_id",
                512,
                false
        );
        JSONObject conversationSettings = CompatHelper.readObject(
                payload,
                "conversation_settings"
        );
        boolean available = CompatHelper.readBoolean(
                conversationSettings,
                "available"
        );
        boolean pinnable = CompatHelper.readBoolean(
                conversationSettings,
                "pinnable"
        );
        boolean pinned = CompatHelper.readBoolean(
                conversationSettings,
                "pinned"
        );
        boolean muted = CompatHelper.readBoolean(
                conversationSettings,
                "muted"
        );
        // Unavailable settings must all be off, and pinned needs pinnable. For example,
        // available=true, pinnable=false, pinned=true is rejected, while available=false with all
        // three off passes.
        if ((!available && (pinnable || pinned || muted)) || !pinnable && pinned) {
            throw CompatHelper.protocolError(
                    "Unavailable conversation settings must be disabled"
            );
        }
        ConversationMembership rowState = new ConversationMembership(
                conversationId,
                available,
                pinnable,
                pinned,
                muted
        );
        // The payload must describe exactly the requested conversation; a different id is an error
        // rather than data for another row.
        if (!requestedConversationId.equals(conversationId)) {
            throw CompatHelper.protocolError(
                    "Profile conversation identity changed"
            );
        }
        UserProfile user = UserProfile.fromJson(
                CompatHelper.readObject(payload, "user")
        );
        JSONObject relation = CompatHelper.readObject(payload, "relation");
        JSONObject permissions = CompatHelper.readObject(
                payload,
                "permissions"
        );
        String status = CompatHelper.readString(
                relation,
                "status",
                16,
                false
        );
        // 1 = friend, 2 = stranger
        int relationValue;
        // Any status other than these two exact words, including "Friend" in another case, is
        // rejected.
        if ("friend".equals(status)) {
            relationValue = 1;
        } else if ("stranger".equals(status)) {
            relationValue = 2;
        } else {
            throw CompatHelper.protocolError(
                    "Profile relation is invalid"
            );
        }
        String remark = CompatHelper.readString(
                relation,
                "remark",
                80,
                true
        );
        String displayName = CompatHelper.readString(
                relation,
                "display_name",
                80,
                false
        );
        String initial = CompatHelper.readString(
                relation,
                "initial",
                1,
                false
        );
        // Only "#" or a single upper-case ASCII letter passes: "B" is accepted, while "b" or "Ä"
        // throws.
        if (!"#".equals(initial)
                && (initial.length() != 1
                        || initial.charAt(0) < 'A'
                        || initial.charAt(0) > 'Z')) {
            throw CompatHelper.protocolError(
                    "Profile initial must be A-Z or #"
            );
        }
        long updatedAt = CompatHelper.readNonNegativeLong(
                relation,
                "updated_at"
        );
        boolean blocked = CompatHelper.readBoolean(relation, "blocked");
        boolean messagePermission = CompatHelper.readBoolean(
                permissions,
                "message"
        );
        boolean remarkPermission = CompatHelper.readBoolean(
                permissions,
                "set_remark"
        );
        boolean addPermission = CompatHelper.readBoolean(
                permissions,
                "add_friend"
        );
        boolean blockPermission = CompatHelper.readBoolean(
                permissions,
                "block_user"
        );
        boolean reportPermission = CompatHelper.readBoolean(
                permissions,
                "report_user"
        );
        // A friend must allow setting a private remark; without that permission the payload is
        // rejected.
        if (relationValue == 1
                && !remarkPermission) {
            throw CompatHelper.protocolError(
                    "Friend profile must allow its private remark"
            );
        }
        // A stranger must have an empty remark and no remark permission. For example, remark ""
        // with set_remark false passes, and remark "Al" throws.
        if (relationValue == 2
                && (!remark.isEmpty() || remarkPermission)) {
            throw CompatHelper.protocolError(
                    "Stranger profile exposed friend-only state"
            );
        }
        // A blocked peer must deny messaging and adding while still allowing blocking. blocked
        // with message=true, or with block_user=false, throws.
        if (blocked
                && (messagePermission
                        || addPermission
                        || !blockPermission)) {
            throw CompatHelper.protocolError(
                    "Blocked profile permissions are invalid"
            );
        }
        // requestedConversationId equals conversationId at this point, because the identity check
        // above threw otherwise.
        return new ConversationProfile(
                requestedConversationId,
                rowState,
                user,
                Presence.fromJson(payload, "presence"),
                relationValue,
                blocked,
                remark,
                displayName,
                initial,
                updatedAt,
                messagePermission,
                remarkPermission,
                addPermission,
                blockPermission,
                reportPermission
        );
    }

    /**
     * Checks a caller-supplied user id. A null id throws NullPointerException from requireNonNull.
     * An empty id, one longer than 64 chars, or one with leading or trailing whitespace or control
     * chars throws INVALID_ARGUMENT.
     */
    public static void validateUserId(String userId)
            throws ProtocolException
    {
        Objects.requireNonNull(userId, "userId");
        // trim removes chars up to U+0020 from both ends, so " bob" differs from its trimmed form
        // and fails here.
        if (userId.isEmpty()
                || userId.length() > 64
                || !userId.equals(userId.trim())) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT,
                    "userId is invalid"
            );
        }
        // This loop catches control chars inside the id, such as the tab in "a\tb", which the trim
        // comparison cannot see; DEL (0x7F) is rejected too.
        for (int i = 0; i < userId.length(); i++) {
            char c = userId.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                throw new ProtocolException(
                        ErrorCode.INVALID_ARGUMENT,
                        "userId is invalid"
                );
            }
        }
    }

    /**
     * True only for relation 1, the value parse assigns to friends.
     */
    public final boolean isFriend()
    {
        return relation == 1;
    }

    /**
     * cache.first is the incoming user and cache.second an optional relation profile. Updates for
     * another user are ignored.
     */
    public final ConversationProfile merge(
            CacheStore cache
    )
            throws ProtocolException
    {
        UserProfile currentUser = this.user;
        if (!currentUser.userId.equals(((UserProfile) cache.first).userId)) {
            return this;
        }
        UserProfile newUser =
                ((UserProfile) cache.first);
        // oldUpdatedAt holds the incoming user's timestamp and oldUpdatedAt2 the held one. With 5
        // held, an incoming 4 returns this unchanged, while 5 or 6 still goes through the user
        // merge.
        long oldUpdatedAt =
                ((UserProfile) cache.first).profileUpdatedAt;
        long oldUpdatedAt2 =
                currentUser.profileUpdatedAt;
        if (oldUpdatedAt < oldUpdatedAt2) {
            return this;
        }
        // The identity test further down treats getting currentUser back from this merge as no
        // change to the user.
        UserProfile finalUser =
                currentUser.merge(newUser);
        boolean isFriend =
                this.relation == 1;
        long updatedAt =
                this.updatedAt;
        String initial =
                this.initial;
        String name =
                this.displayName;
        String remark =
                this.remark;
        long newUpdatedAt;
        String newName;
        String newRemark;
        String newInitial;
        ConversationProfile relationEvent =
                (ConversationProfile) cache.second;
        // A relation profile, when given, decides remark, name and initial by timestamp; without
        // one they keep their current values.
        if (relationEvent != null) {
            // The relation itself must not change through a profile update.
            if ((relationEvent.relation == 1) != isFriend) {
                throw CompatHelper.protocolError(
                        "Profile update changed relation state"
                );
            }
            // Ties go to the incoming relation. With held updatedAt 10, an incoming 10 brings its
            // name, remark and initial, and an incoming 9 keeps the held ones.
            if (relationEvent.updatedAt >= updatedAt) {
                newUpdatedAt = relationEvent.updatedAt;
                newName = relationEvent.displayName;
                newRemark = relationEvent.remark;
                newInitial = relationEvent.initial;
            } else {
                newUpdatedAt = updatedAt;
                newName = name;
                newRemark = remark;
                newInitial = initial;
            }
        } else {
            newUpdatedAt = updatedAt;
            newName = name;
            newRemark = remark;
            newInitial = initial;
            // Initial and updatedAt stay as they are here, even when the name follows a new
            // nickname.
            if (finalUser != currentUser && remark.isEmpty()) {
                // Without a remark the displayed name follows the user's nickname.
                newName = finalUser.nickname;
            }
        }
        // Reuse this snapshot when nothing changed.
        if (finalUser == currentUser
                && newRemark.equals(remark)
                && newName.equals(name)
                && newInitial.equals(initial)
                && newUpdatedAt == updatedAt) {
            return this;
        }
        // The copy keeps settings, presence, relation, blocked state and permissions; only the
        // user and the relation text fields can differ.
        return new ConversationProfile(
                conversationId,
                settings,
                finalUser,
                presence,
                relation,
                blocked,
                newRemark,
                newName,
                newInitial,
                newUpdatedAt,
                canMessage,
                canSetRemark,
                canAddFriend,
                canBlockUser,
                canReportUser
        );
    }

    /**
     * username goes through Objects.equals, so it may be null on both sides. nickname, avatar and
     * signature are called directly and must be non-null on this side, as must conversationId,
     * settings, remark, displayName and initial. presence may be null.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConversationProfile)) {
            return false;
        }
        ConversationProfile right = (ConversationProfile) other;
        boolean sameScalars =
                this.updatedAt == right.updatedAt
                && this.canMessage == right.canMessage
                && this.canSetRemark == right.canSetRemark
                && this.canAddFriend == right.canAddFriend
                && this.blocked == right.blocked
                && this.canBlockUser == right.canBlockUser
                && this.canReportUser == right.canReportUser
                && this.conversationId.equals(right.conversationId)
                && this.settings.equals(right.settings)
                && Objects.equals(this.presence, right.presence)
                && this.user.userId.equals(right.user.userId)
                && Objects.equals(this.user.username, right.user.username)
                && this.user.nickname.equals(right.user.nickname)
                && this.user.avatar.equals(right.user.avatar)
                && this.user.signature.equals(right.user.signature)
                && this.user.profileUpdatedAt == right.user.profileUpdatedAt
                && this.relation == right.relation
                && this.remark.equals(right.remark)
                && this.displayName.equals(right.displayName)
                && this.initial.equals(right.initial);
        return sameScalars;
    }

    /**
     * Returns a copy whose only change is that reporting is off. If reporting is already off it
     * returns this, so no copy is made.
     */
    public final ConversationProfile withReportDisabled()
    {
        if (!canReportUser) {
            return this;
        }
        return new ConversationProfile(
                conversationId,
                settings,
                user,
                presence,
                relation,
                blocked,
                remark,
                displayName,
                initial,
                updatedAt,
                canMessage,
                canSetRemark,
                canAddFriend,
                canBlockUser,
                false
        );
    }

    /**
     * cache.second is the incoming presence, merged into the existing one when present. Getting the
     * same instance back means no change.
     */
    public final ConversationProfile withUser(
            CacheStore cache
    )
            throws ProtocolException
    {
        // Presence for a different user id is dropped by returning this unchanged.
        if (!user.userId.equals(
                ((UserProfile) cache.first).userId
        )) {
            return this;
        }
        Presence incomingPresence =
                ((Presence) cache.second);
        Presence finalPresence;
        // With no held presence the incoming one is taken as is. If both are null, finalPresence
        // == presence and this is returned.
        if (presence != null) {
            finalPresence =
                    presence.merge(incomingPresence);
        } else {
            finalPresence =
                    incomingPresence;
        }
        if (finalPresence == presence) {
            return this;
        }
        // Only presence changes in the copy; the user object in cache.first is not stored.
        return new ConversationProfile(
                conversationId,
                settings,
                user,
                finalPresence,
                relation,
                blocked,
                remark,
                displayName,
                initial,
                updatedAt,
                canMessage,
                canSetRemark,
                canAddFriend,
                canBlockUser,
                canReportUser
        );
    }

    /**
     * Hashes the same fields equals compares, with the user taken apart in the same way.
     */
    @Override
    public final int hashCode() {
        // relation is hashed through ArgChecks.toInteger, while equals compares it with ==.
        Integer relationKey = ArgChecks.toInteger(relation);
        return Objects.hash(
                conversationId,
                settings,
                user.userId,
                user.username,
                user.nickname,
                user.avatar,
                user.signature,
                user.profileUpdatedAt,
                presence,
                relationKey,
                blocked,
                remark,
                displayName,
                initial,
                updatedAt,
                canMessage,
                canSetRemark,
                canAddFriend,
                canBlockUser,
                canReportUser
        );
    }

    /**
     * Rebuilds membership settings from a conversation summary with the same id; a summary for
     * another conversation returns this unchanged.
     */
    public final ConversationProfile withSummary(
            Conversation conversation)
    {
        if (!conversationId.equals(
                conversation.conversationId
        )) {
            return this;
        }
        // A summary always marks the conversation available, and pinned and muted are copied from
        // it. pinnable is false only when lastMid is "0"; any other id gives true.
        ConversationMembership next =
                new ConversationMembership(
                        conversationId,
                        true,
                        !"0".equals(conversation.lastMid),
                        conversation.pinned,
                        conversation.muted
                );
        // Equal settings return this, so callers can detect no change by identity.
        if (next.equals(settings)) {
            return this;
        }
        return new ConversationProfile(
                conversationId,
                next,
                user,
                presence,
                relation,
                blocked,
                remark,
                displayName,
                initial,
                updatedAt,
                canMessage,
                canSetRemark,
                canAddFriend,
                canBlockUser,
                canReportUser
        );
    }
}
