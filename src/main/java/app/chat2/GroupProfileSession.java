/*
 * Holds one group's profile state as an immutable SessionSnapshot that is swapped under a single
 * lock and posted to registered listeners through the main-thread executor. Most mutators validate
 * input outside the lock. Inside it they check that the snapshot's isVideo flag is set, that the
 * payload grants the permission and that nothing else is pending, then raise one pending flag and
 * call the owning ChatClient after releasing the lock. The owner reports back through the matching
 * complete or fail method, which clears the flag, folds the result or error into a new snapshot
 * and posts the caller's callback.
 */
package app.chat2;

import app.auth.DispatchTask;
import app.callbacks.LifecycleResultCallback;
import app.media.codec.DeferredAction;
import app.media.codec.MemberMuteListener;
import app.ui.DataCallbackDispatcher;
import app.ui.SessionCallback;
import app.ui.ToggleResultListener;
import app.ui.TypedDelegate;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;
import app.settings.ConversationSettingUpdate;

public final class GroupProfileSession implements AutoCloseable {

    /**
     * Every call to the owner is made after the lock has been released, so a callback that
     * re-enters this session cannot deadlock on it.
     */
    public final ChatClient owner;
    public final MainThreadExecutor callbackDispatcher;
    public final String groupId;
    /**
     * Guards state, version, listeners and every pending flag. ensureOpen,
     * ensureNoOperationPending, reconcileState and newState read state without taking the lock, so
     * their callers must already hold it.
     */
    public final Object lock = new Object();
    /**
     * Maps each registered listener to the version it received when it was added; insertion order
     * means notifications are posted in registration order.
     */
    public final LinkedHashMap listeners = new LinkedHashMap<>();

    /**
     * The first snapshot has timestamp 1, no payload, isMuted true and isVideo true. The session
     * therefore counts as open, but ensureNoOperationPending refuses work and commitSession does
     * nothing until a later snapshot clears isMuted. Operations that read the payload throw until
     * one arrives.
     */
    public SessionSnapshot state = new SessionSnapshot(
            1,
            null,
            true,
            false,
            false,
            false,
            false,
            true,
            0,
            null
    );
    /**
     * Advanced only by addListener, so the first registration gets 1, the next 2, and so on.
     */
    public long version;
    /**
     * At most one of these flags is set at a time, because each operation that sets one first
     * calls ensureNoOperationPending under the same lock. Each flag is cleared by its own complete
     * or fail method, and resetSession clears them all at once.
     */
    public boolean memberOpPending;
    public boolean inviteOpPending;
    public boolean adminOpPending;
    public boolean avatarOpPending;
    public boolean muteOpPending;
    public boolean joinApprovalPending;
    public boolean memberMutePending;
    public boolean lifecyclePending;
    public boolean settingPending;
    /**
     * The update most recently handed to the owner by setConversationSetting; resetSession sets it
     * back to null.
     */
    public ConversationSettingUpdate pendingSetting;
    public boolean closed;

    /**
     * A null argument fails at once with a NullPointerException that names it.
     */
    public GroupProfileSession(ChatClient owner, MainThreadExecutor callbackDispatcher, String groupId) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.callbackDispatcher = Objects.requireNonNull(callbackDispatcher, "callbackDispatcher");
        this.groupId = Objects.requireNonNull(groupId, "groupId");
    }

    /**
     * Snapshots are replaced here and never changed in place, so the returned one can be read
     * without further locking.
     */
    public SessionSnapshot getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Posts the current snapshot at once, tagged with the listener's new version. A listener that
     * is already registered is ignored and gets no second initial post. The version and the
     * snapshot are taken in one locked block, so the first post matches the state at registration;
     * the post itself is made outside the lock.
     */
    public void addListener(DataCallbackDispatcher listener) {
        Objects.requireNonNull(listener, "listener");
        long snapshotVersion;
        SessionSnapshot snapshot;
        synchronized (lock) {
            if (listeners.containsKey(listener)) {
                return;
            }
            snapshotVersion = ++version;
            listeners.put(listener, snapshotVersion);
            snapshot = state;
        }
        callbackDispatcher.runOnMainThread(new DispatchTask(this, listener, snapshotVersion, snapshot, 7));
    }

    /**
     * Later notifyListeners calls copy the map without this listener.
     */
    public void removeListener(DataCallbackDispatcher listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts a commit. It throws CANCELLED when the session is closed and silently does nothing
     * when any busy condition holds. Otherwise the new snapshot keeps the payload, sets isHeld and
     * isVideo and clears the other flags. Listeners are then posted the new snapshot, and the
     * owner is asked to submit with field 2 and no value.
     */
    public void commitSession() throws ProtocolException {
        synchronized (lock) {
            ensureOpen();
            SessionSnapshot current = state;
            // These are the same conditions that ensureNoOperationPending checks, but here a busy
            // session makes the commit a no-op instead of an error.
            if (current.isMuted
                    || current.isHeld
                    || current.isBusy()
                    || memberOpPending
                    || inviteOpPending
                    || adminOpPending
                    || avatarOpPending
                    || muteOpPending
                    || joinApprovalPending
                    || memberMutePending
                    || settingPending
                    || lifecyclePending) {
                return;
            }
            state = newState(
                    (GroupState) current.payload,
                    false,
                    true,
                    false,
                    false,
                    false,
                    true,
                    0,
                    null
            );
        }
        // Both the notification and the owner call happen outside the lock, and the listeners are
        // posted first.
        notifyListeners();
        owner.submitGroupProfileChange(this, 2, null);
    }

    /**
     * Moves an open session into the closed state. All pending flags and the pending setting are
     * cleared, and the new snapshot has isVideo false, lastError 16 and the given error, so every
     * later ensureOpen throws CANCELLED. A session that is already closed is left as it is, and no
     * one is notified.
     */
    public void resetSession(ProtocolException error) {
        synchronized (lock) {
            SessionSnapshot current = state;
            if (!current.isVideo) {
                return;
            }
            memberOpPending = false;
            inviteOpPending = false;
            adminOpPending = false;
            avatarOpPending = false;
            muteOpPending = false;
            joinApprovalPending = false;
            memberMutePending = false;
            lifecyclePending = false;
            settingPending = false;
            pendingSetting = null;
            state = newState(
                    (GroupState) current.payload,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    16,
                    error
            );
        }
        notifyListeners();
    }

    /**
     * Only sets the flag and hands the session to the owner; it does not replace the snapshot
     * itself.
     */
    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
        }
        owner.closeGroupProfileSession(this);
    }

    /**
     * The caller must hold lock. The session counts as open exactly while state.isVideo is true.
     */
    public void ensureOpen() throws ProtocolException {
        SessionSnapshot current = state;
        if (!current.isVideo) {
            throw new ProtocolException(ErrorCode.CANCELLED, "Group profile session is closed");
        }
    }

    /**
     * The caller must hold lock. It throws CANCELLED if any pending flag, isMuted, isHeld or
     * isBusy() is set.
     */
    public void ensureNoOperationPending() throws ProtocolException {
        SessionSnapshot current = state;
        if (memberOpPending
                || inviteOpPending
                || adminOpPending
                || avatarOpPending
                || muteOpPending
                || joinApprovalPending
                || memberMutePending
                || settingPending
                || lifecyclePending
                || current.isMuted
                || current.isHeld
                || current.isBusy()) {
            throw new ProtocolException(ErrorCode.CANCELLED, "Another group profile operation is in progress");
        }
    }

    /**
     * Accepts from 1 to 499 ids. Each id is checked by ConversationProfile.validateUserId and must
     * appear once, so ["a","b","a"] fails on its third element before the lock is taken.
     */
    public void updateMembers(int operation, List userIds, ResultCallback3 listener) throws ProtocolException {
        if (userIds.isEmpty() || userIds.size() > 499) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group member selection is invalid");
        }
        // The validated ids go into a fresh list, so later changes to the caller's list do not
        // change the request.
        ArrayList copy = new ArrayList<>(userIds.size());
        HashSet seen = new HashSet<>();
        for (String userId : (List<String>) userIds) {
            ConversationProfile.validateUserId(userId);
            if (!seen.add(userId)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group member selection contains duplicates");
            }
            copy.add(userId);
        }
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            // Operation code 8 requires canAddMember; any other code requires canRemoveMember.
            if (current == null || (operation == 8 ? !current.canAddMember : !current.canRemoveMember)) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Group member operation is forbidden");
            }
            ensureNoOperationPending();
            memberOpPending = true;
        }
        owner.updateGroupMembers(this, operation, copy, listener);
    }

    /**
     * Accepts from 1 to 499 invitations. Each must be non-null, and both its userId and its
     * address must be unique within the batch, so two invitations for different users with the
     * same address are rejected. Sending requires canShareGroup.
     */
    public void inviteMembers(ArrayList invitations, ResultCallback3 listener) throws ProtocolException {
        if (invitations.isEmpty() || invitations.size() > 499) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group invitation selection is invalid");
        }
        ArrayList copy = new ArrayList<>(invitations.size());
        HashSet userIds = new HashSet<>();
        HashSet addresses = new HashSet<>();
        for (GroupInvitation invitation : (ArrayList<GroupInvitation>) invitations) {
            // The null test comes first, so a null entry is reported as invalid input instead of
            // failing when its fields are read.
            if (invitation == null || !userIds.add(invitation.userId) || !addresses.add(invitation.address)) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group invitation selection contains duplicates");
            }
            copy.add(invitation);
        }
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null || !current.canShareGroup) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Group invitations are forbidden");
            }
            ensureNoOperationPending();
            inviteOpPending = true;
        }
        owner.inviteGroupMembers(this, copy, listener);
    }

    /**
     * The combined size of both lists must be from 1 to 499, so 300 promotions plus 200 demotions
     * (500) are rejected. Both lists share one seen-set, so an id that appears in both lists is
     * rejected as a duplicate.
     */
    public void updateAdmins(List promoteMemberIds, List demoteMemberIds, TypedDelegate listener)
            throws ProtocolException {
        Objects.requireNonNull(promoteMemberIds, "promoteIds");
        Objects.requireNonNull(demoteMemberIds, "demoteIds");
        int operationCount = promoteMemberIds.size() + demoteMemberIds.size();
        if (operationCount < 1 || operationCount > 499) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Administrator selection is invalid");
        }
        ArrayList promote = new ArrayList<>(promoteMemberIds.size());
        ArrayList demote = new ArrayList<>(demoteMemberIds.size());
        HashSet seen = new HashSet<>();
        validateAndCopyIds(promoteMemberIds, promote, seen);
        validateAndCopyIds(demoteMemberIds, demote, seen);
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null || !current.canManageAdmins) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Administrator changes are forbidden");
            }
            ensureNoOperationPending();
            adminOpPending = true;
        }
        owner.updateGroupAdmins(this, promote, demote, listener);
    }

    /**
     * Marks an announcement as read. The version must equal the stored announcementUpdatedAt and
     * an announcement must exist, otherwise INVALID_ARGUMENT is thrown. If the announcement is
     * already read, the listener gets DeferredAction 23 without an owner call. No pending flag is
     * checked or raised, so this path can run while another operation is in flight. The
     * conversation id is captured under the lock and then sent with a setting update of action 3.
     */
    public void updateAnnouncement(long version, SessionCallback listener) throws ProtocolException {
        final String targetConversationId;
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null
                    || current.group.announcement == null
                    || current.group.announcementUpdatedAt != version) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group announcement version is no longer current");
            }
            if (!current.membership.announcementUnread) {
                callbackDispatcher.runOnMainThread(new DeferredAction(23, listener));
                return;
            }
            targetConversationId = current.profile.conversationId;
        }
        if (version < 0L) {
            throw new IllegalArgumentException("announcementUpdatedAt must be non-negative");
        }
        owner.updateConversationSetting(
                this,
                targetConversationId,
                new ConversationSettingUpdate(3, null, version, null),
                listener
        );
    }

    /**
     * Field 3 must be non-empty and at most 100 code points. Field 4 may be empty and is at most
     * 80. Field 5 may be empty, is at most 4,000 and may span several lines. Any other field
     * throws IllegalArgumentException. Invalid text or a missing permission throws, but an
     * unchanged value or a busy session returns silently without notifying anyone. The value is
     * trimmed first, so a null value throws NullPointerException.
     */
    public void updateProfileText(int field, String value) throws ProtocolException {
        String trimmed = value.trim();
        boolean allowEmpty;
        int limit;
        if (field == 3) {
            allowEmpty = false;
            limit = 100;
        } else if (field == 4) {
            allowEmpty = true;
            limit = 80;
        } else if (field == 5) {
            allowEmpty = true;
            limit = 4_000;
            // CRLF pairs are replaced first and lone CRs after, so "a\r\nb\rc" becomes "a\nb\nc"
            // rather than gaining a blank line.
            trimmed = trimmed.replace("\r\n", "\n").replace('\r', '\n');
        } else {
            throw new IllegalArgumentException("Operation is not writable");
        }
        boolean multiline = field == 5;
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once even though it takes two chars; 100 such characters pass for field 3
        // although length() is 200.
        if ((!allowEmpty && trimmed.isEmpty())
                || trimmed.codePointCount(0, trimmed.length()) > limit) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group profile value is invalid");
        }
        // Control characters below 0x20 are rejected, except newline and tab in field 5; DEL
        // (0x7F) is always rejected. A tab is therefore refused in a group name but accepted in an
        // announcement.
        for (int i = 0; i < trimmed.length(); i++) {
            char value2 = trimmed.charAt(i);
            if ((value2 < 0x20 && (!multiline || (value2 != '\n' && value2 != '\t')))
                    || value2 == 0x7F) {
                throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group profile value is invalid");
            }
        }
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            // Field 3 requires canRenameGroup, field 4 requires canEditRemark and field 5 requires
            // canEditAnnouncement.
            if (current == null
                    || (field == 3 ? !current.canRenameGroup
                            : field == 4 ? !current.canEditRemark
                                    : field != 5 || !current.canEditAnnouncement)) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Group profile operation is forbidden");
            }
            // A missing announcement compares as the empty string, so submitting "" for an absent
            // announcement is treated as unchanged.
            String existing = field == 3
                    ? current.membership.groupName
                    : field == 4 ? current.membership.remark
                            : current.group.announcement == null ? "" : current.group.announcement;
            if (trimmed.equals(existing)
                    || state.isMuted
                    || state.isHeld
                    || state.isBusy()
                    || memberOpPending
                    || inviteOpPending
                    || adminOpPending
                    || avatarOpPending
                    || muteOpPending
                    || joinApprovalPending
                    || memberMutePending
                    || settingPending
                    || lifecyclePending) {
                return;
            }
            // No pending flag is raised on this path. Instead the snapshot records the field being
            // saved: isRinging for field 3, isConnecting for field 4 or isActive for field 5, with
            // isVideo kept true.
            state = newState(
                    current,
                    false,
                    false,
                    field == 3,
                    field == 4,
                    field == 5,
                    true,
                    0,
                    null
            );
        }
        notifyListeners();
        owner.submitGroupProfileChange(this, field, trimmed);
    }

    /**
     * The file must be an existing regular file of at least one byte. The permission check reuses
     * canRenameGroup. avatarOpPending is cleared in applyOperation or applyRemoteOperation when
     * they receive code 6.
     */
    public void updateAvatar(File imageFile, ResultCallback3 listener) throws ProtocolException {
        Objects.requireNonNull(imageFile, "image");
        if (!imageFile.isFile() || imageFile.length() < 1L) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group avatar image is invalid");
        }
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null || !current.canRenameGroup) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Group avatar update is forbidden");
            }
            ensureNoOperationPending();
            avatarOpPending = true;
        }
        owner.uploadGroupAvatar(this, imageFile.getAbsolutePath(), listener);
    }

    /**
     * The permission is checked before the no-change test, so a caller without canManageMute gets
     * an exception even when the value already matches. A matching value posts the current state
     * straight back, without checking for busy operations and without raising a flag.
     */
    public void updateMuteSetting(boolean allMuted, ToggleResultListener listener) throws ProtocolException {
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null || !current.canManageMute) {
                throw new ProtocolException(ErrorCode.GROUP_OPERATION_FORBIDDEN, "Group mute changes are forbidden");
            }
            if (current.group.allMuted == allMuted) {
                postResult(listener, current, null);
                return;
            }
            ensureNoOperationPending();
            muteOpPending = true;
        }
        owner.setGroupMuteAll(this, allMuted, listener);
    }

    /**
     * Follows the same pattern as updateMuteSetting: permission first, then an immediate result
     * when nothing would change, and only then the busy check and the owner call.
     */
    public void updateJoinApproval(boolean required, ToggleResultListener listener)
            throws ProtocolException {
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null || !current.canManageJoinApproval) {
                throw new ProtocolException(
                        ErrorCode.GROUP_OPERATION_FORBIDDEN,
                        "Group join-approval changes are forbidden"
                );
            }
            if (current.group.joinApprovalRequired == required) {
                postResult(listener, current, null);
                return;
            }
            ensureNoOperationPending();
            joinApprovalPending = true;
        }
        owner.setGroupJoinApproval(this, required, listener);
    }

    /**
     * A duration of 0 is accepted as is. Any other duration must be from 60 to 2,592,000 seconds
     * (30 days), so 59 is rejected and 60 accepted. A null id fails with NullPointerException
     * before validation.
     */
    public void muteMember(String memberId, int durationSeconds, MemberMuteListener listener)
            throws ProtocolException {
        Objects.requireNonNull(memberId, "memberId");
        ConversationProfile.validateUserId(memberId);
        if (durationSeconds != 0
                && (durationSeconds < 60 || durationSeconds > 2_592_000)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Group member mute duration is invalid");
        }
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            // A member id equal to the group state's viewerId (the signed-in user) is refused.
            if (current == null
                    || !current.canManageMute
                    || current.viewerId.equals(memberId)) {
                throw new ProtocolException(
                        ErrorCode.GROUP_OPERATION_FORBIDDEN,
                        "Group member mute changes are forbidden"
                );
            }
            ensureNoOperationPending();
            memberMutePending = true;
        }
        owner.muteGroupMember(this, memberId, durationSeconds, listener);
    }

    /**
     * Action 14 requires canLeaveGroup; any other action requires canDissolveGroup.
     */
    public void lifecycleAction(int actionColumn, LifecycleResultCallback listener) throws ProtocolException {
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null
                    || (actionColumn == 14 ? !current.canLeaveGroup : !current.canDissolveGroup)) {
                throw new ProtocolException(
                        ErrorCode.GROUP_OPERATION_FORBIDDEN,
                        "Group lifecycle operation is forbidden"
                );
            }
            ensureNoOperationPending();
            lifecyclePending = true;
        }
        owner.runGroupLifecycleOperation(this, actionColumn, listener);
    }

    /**
     * The caller passes the same seen-set for both lists. Promoting ["a"] while demoting ["a"]
     * therefore fails during the second call, before the lock is taken.
     */
    public static void validateAndCopyIds(List values, ArrayList copy, HashSet seen)
            throws ProtocolException {
        for (Object value : values) {
            String userId = (String) value;
            ConversationProfile.validateUserId(userId);
            if (!seen.add(userId)) {
                throw new ProtocolException(
                        ErrorCode.INVALID_ARGUMENT,
                        "Administrator selection contains duplicates"
                );
            }
            copy.add(userId);
        }
    }

    /**
     * Applies a pin or mute setting to the group's conversation. A missing payload throws
     * CONVERSATION_NOT_FOUND, and so does pinning when membership.pinnable is false. The busy
     * check runs before the pin check.
     */
    public void setConversationSetting(ConversationSettingUpdate update, ErrorCallback listener)
            throws ProtocolException {
        final String conversationId;
        synchronized (lock) {
            ensureOpen();
            GroupState current = (GroupState) state.payload;
            if (current == null) {
                throw new ProtocolException(
                        ErrorCode.CONVERSATION_NOT_FOUND,
                        "Conversation settings are not available"
                );
            }
            ensureNoOperationPending();
            ConversationMembership membership = current.profile;
            if (update.action == 4 && !membership.pinnable) {
                throw new ProtocolException(
                        ErrorCode.CONVERSATION_NOT_FOUND,
                        "An empty conversation cannot be pinned"
                );
            }
            // Action 4 compares the pinned flag and every other action compares muted.
            // update.value must be a non-null Boolean, or the unboxing throws.
            boolean unchanged = update.action == 4
                    ? membership.pinned == ((Boolean) update.value).booleanValue()
                    : membership.muted == ((Boolean) update.value).booleanValue();
            // When the setting already has the requested value, CallInitCallback is posted with no
            // owner call and no state change.
            if (unchanged) {
                callbackDispatcher.runOnMainThread(new CallInitCallback(listener, 1));
                return;
            }
            conversationId = current.profile.conversationId;
            settingPending = true;
            pendingSetting = update;
            // The new snapshot keeps the payload, clears isMuted and isHeld and keeps isVideo
            // true.
            state = newState(current, false, false, false, false, false, true, 0, null);
        }
        notifyListeners();
        // The original listener is wrapped together with the update, so the owner's reply goes
        // through ConversationCallback rather than to the caller directly.
        owner.updateConversationSetting(this, conversationId, update, new ConversationCallback(this, update, listener, 1));
    }

    /**
     * The flag is cleared first. The snapshot's cursor is then merged, which is skipped when the
     * session is closed or belongs to another group, and the listener is posted in either case.
     */
    public void completeMemberOperation(int operation, ConversationSnapshot snapshot, ResultCallback3 listener) {
        synchronized (lock) {
            memberOpPending = false;
        }
        applyRemoteOperation(operation, snapshot.cursor);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, null, listener, snapshot, 9));
    }

    /**
     * The failure is recorded in the snapshot through applyOperation under the caller's operation
     * code before the listener receives the error.
     */
    public void failMemberOperation(int operation, ProtocolException error, ResultCallback3 listener) {
        synchronized (lock) {
            memberOpPending = false;
        }
        applyOperation(operation, error);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, null, 9));
    }

    /**
     * A successful invitation does not touch the snapshot; the result goes straight to the
     * listener.
     */
    public void completeInviteOperation(ResultPair result, ResultCallback3 listener) {
        synchronized (lock) {
            inviteOpPending = false;
        }
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, null, listener, result, 6));
    }

    /**
     * Invitation failures are recorded under operation code 7.
     */
    public void failInviteOperation(ProtocolException error, ResultCallback3 listener) {
        synchronized (lock) {
            inviteOpPending = false;
        }
        applyOperation(7, error);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, null, 6));
    }

    /**
     * Administrator results are merged from result.source under code 10.
     */
    public void completeAdminOperation(AdministratorResult result, TypedDelegate listener) {
        synchronized (lock) {
            adminOpPending = false;
        }
        applyRemoteOperation(10, result.source);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, null, listener, result, 8));
    }

    public void failAdminOperation(ProtocolException error, TypedDelegate listener) {
        synchronized (lock) {
            adminOpPending = false;
        }
        applyOperation(10, error);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, null, 8));
    }

    /**
     * The returned group state is merged under code 11 and then posted through postResult.
     */
    public void completeMuteAll(GroupState result, ResultCallback3 listener) {
        synchronized (lock) {
            muteOpPending = false;
        }
        applyRemoteOperation(11, result);
        postResult(listener, result, null);
    }

    public void failMuteChange(ProtocolException error, ResultCallback3 listener) {
        synchronized (lock) {
            muteOpPending = false;
        }
        applyOperation(11, error);
        postResult(listener, null, error);
    }

    /**
     * Join-approval results use code 12 and otherwise follow completeMuteAll.
     */
    public void completeJoinApprovalChange(GroupState result, ResultCallback3 listener) {
        synchronized (lock) {
            joinApprovalPending = false;
        }
        applyRemoteOperation(12, result);
        postResult(listener, result, null);
    }

    public void failJoinApprovalChange(ProtocolException error, ResultCallback3 listener) {
        synchronized (lock) {
            joinApprovalPending = false;
        }
        applyOperation(12, error);
        postResult(listener, null, error);
    }

    /**
     * The member's settings are merged under code 13 before the entry is posted.
     */
    public void completeMemberMute(MemberEntry result, MemberMuteListener listener) {
        synchronized (lock) {
            memberMutePending = false;
        }
        applyRemoteOperation(13, result.settings);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, null, listener, result, 7));
    }

    public void failMemberMute(ProtocolException error, MemberMuteListener listener) {
        synchronized (lock) {
            memberMutePending = false;
        }
        applyOperation(13, error);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, null, 7));
    }

    /**
     * A completed lifecycle action leaves the snapshot unchanged.
     */
    public void completeLifecycleOperation(RetryEntry result, LifecycleResultCallback listener) {
        synchronized (lock) {
            lifecyclePending = false;
        }
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, null, listener, result, 10));
    }

    /**
     * The action column doubles as the operation code, so a failed action 14 is recorded under
     * code 14.
     */
    public void failLifecycleOperation(
            int actionColumn,
            ProtocolException error,
            LifecycleResultCallback listener
    ) {
        synchronized (lock) {
            lifecyclePending = false;
        }
        applyOperation(actionColumn, error);
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, null, 10));
    }

    /**
     * Both successes and failures go through here; exactly one of result and error is non-null at
     * every call site in this class.
     */
    public void postResult(ResultCallback3 listener, GroupState result, ProtocolException error) {
        callbackDispatcher.runOnMainThread(new app.tasks.DispatchTask(this, error, listener, result, 5));
    }

    /**
     * Records a failure in a new snapshot. The snapshot keeps the payload, clears the busy flags,
     * keeps isVideo true and stores a phase and the error. A closed session is left alone. An
     * unrecognised code throws IllegalStateException before the snapshot changes, and the calling
     * fail method then never posts its callback.
     */
    public void applyOperation(int operation, ProtocolException error) {
        synchronized (lock) {
            SessionSnapshot current = state;
            if (!current.isVideo) {
                return;
            }
            // This is the only flag cleared here; the other fail methods clear their own flag
            // before calling.
            if (operation == 6) {
                avatarOpPending = false;
            }
            // The failed operation's ordinal is reported as a one-based phase
            int phase = switch (ArgChecks.ordinal(operation)) {
                case 0 -> 1;
                case 1 -> 2;
                case 2 -> 3;
                case 3 -> 4;
                case 4 -> 5;
                case 5 -> 6;
                case 6 -> 7;
                case 7 -> 8;
                case 8 -> 9;
                case 9 -> 10;
                case 10 -> 11;
                case 11 -> 12;
                case 12 -> 13;
                case 13 -> 14;
                case 14 -> 15;
                default -> throw new IllegalStateException("Unknown group profile operation");
            };
            state = newState(
                    (GroupState) current.payload,
                    false,
                    false,
                    false,
                    false,
                    false,
                    true,
                    phase,
                    error
            );
        }
        notifyListeners();
    }

    /**
     * Merges a server result for the given operation. Unlike applyRemoteState, it accepts a
     * session with no payload yet, so it can install the first one. It clears isMuted and the
     * other busy flags and notifies even when the merge yields the same data. A result for another
     * group id, or a closed session, is ignored.
     */
    public void applyRemoteOperation(int operation, GroupState result) {
        synchronized (lock) {
            if (!state.isVideo || !groupId.equals(result.membership.groupId)) {
                return;
            }
            if (operation == 6) {
                avatarOpPending = false;
            }
            result = reconcileState(result);
            state = newState(result, false, false, false, false, false, true, 0, null);
        }
        notifyListeners();
    }

    /**
     * The caller must hold lock. Example: if the current membership is at 50 and the candidate's
     * at 40, the current membership is kept with the candidate's group, whose timestamp is not
     * compared. If the memberships are at 40 and 50 but the current group is at 90 and the
     * candidate's at 80, the candidate's membership is kept with the current group. Ties go to the
     * candidate.
     */
    public GroupState reconcileState(GroupState candidate) {
        GroupState current = (GroupState) state.payload;
        // Keeps the newer membership data, or else the newer group data
        if (current != null && current.membership.updatedAt > candidate.membership.updatedAt) {
            return current.withGroup(candidate.group);
        }
        if (current != null && current.group.updatedAt > candidate.group.updatedAt) {
            candidate = candidate.withGroup(current.group);
        }
        return candidate;
    }

    /**
     * withMemberRefresh returns the same instance when nothing changed, so the identity test
     * avoids a new timestamp and a needless notification. A ProtocolException drops the update
     * silently. All busy flags are carried over unchanged.
     */
    public void applyAvatarUpdate(CacheStore avatar) {
        synchronized (lock) {
            SessionSnapshot current = state;
            GroupState group = (GroupState) current.payload;
            if (!current.isVideo || group == null) {
                return;
            }
            try {
                GroupState updated = group.withMemberRefresh(avatar);
                if (updated == group) {
                    return;
                }
                // Still inside the same locked block, so this is the same snapshot as current.
                SessionSnapshot reference = state;
                state = newState(
                        updated,
                        reference.isMuted,
                        reference.isHeld,
                        reference.isRinging,
                        reference.isConnecting,
                        reference.isActive,
                        true,
                        0,
                        null
                );
            } catch (ProtocolException ignored) {
                return;
            }
        }
        notifyListeners();
    }

    /**
     * Follows the same pattern as applyAvatarUpdate, using withMemberMediaSource.
     */
    public void applyParticipantUpdate(UserProfile participant) {
        synchronized (lock) {
            SessionSnapshot current = state;
            GroupState group = (GroupState) current.payload;
            if (!current.isVideo || group == null) {
                return;
            }
            try {
                GroupState updated = group.withMemberMediaSource(participant);
                if (updated == group) {
                    return;
                }
                SessionSnapshot reference = state;
                state = newState(
                        updated,
                        reference.isMuted,
                        reference.isHeld,
                        reference.isRinging,
                        reference.isConnecting,
                        reference.isActive,
                        true,
                        0,
                        null
                );
            } catch (ProtocolException ignored) {
                return;
            }
        }
        notifyListeners();
    }

    /**
     * Merges a pushed group state. It is ignored when the session is closed, has no payload yet or
     * belongs to another group id. All flags are carried over, and an identical merge result skips
     * the notification.
     */
    public void applyRemoteState(GroupState result) {
        synchronized (lock) {
            SessionSnapshot current = state;
            if (!current.isVideo || current.payload == null || !groupId.equals(result.membership.groupId)) {
                return;
            }
            result = reconcileState(result);
            if (result == current.payload) {
                return;
            }
            state = newState(
                    result,
                    current.isMuted,
                    current.isHeld,
                    current.isRinging,
                    current.isConnecting,
                    current.isActive,
                    true,
                    0,
                    null
            );
        }
        notifyListeners();
    }

    /**
     * Unlike the avatar and participant paths, this clears isMuted while keeping the other flags.
     * A ProtocolException from parsing leaves the state untouched.
     */
    public void applyJsonUpdate(JSONObject payload) {
        synchronized (lock) {
            SessionSnapshot current = state;
            GroupState group = (GroupState) current.payload;
            if (!current.isVideo || group == null) {
                return;
            }
            try {
                GroupState updated = group.withUpdate(payload);
                if (updated == group) {
                    return;
                }
                SessionSnapshot reference = state;
                state = newState(
                        updated,
                        false,
                        reference.isHeld,
                        reference.isRinging,
                        reference.isConnecting,
                        reference.isActive,
                        true,
                        0,
                        null
                );
            } catch (ProtocolException ignored) {
                return;
            }
        }
        notifyListeners();
    }

    /**
     * Applies only when the metadata's conversation id matches the current profile's, and keeps
     * all flags, including isMuted.
     */
    public void applyMetadataUpdate(Conversation metadata) {
        synchronized (lock) {
            SessionSnapshot current = state;
            GroupState group = (GroupState) current.payload;
            if (!current.isVideo
                    || group == null
                    || !group.profile.conversationId.equals(metadata.conversationId)) {
                return;
            }
            GroupState updated = group.withProfileUpdate(metadata);
            if (updated == group) {
                return;
            }
            SessionSnapshot reference = state;
            state = newState(
                    updated,
                    reference.isMuted,
                    reference.isHeld,
                    reference.isRinging,
                    reference.isConnecting,
                    reference.isActive,
                    true,
                    0,
                    null
            );
        }
        notifyListeners();
    }

    /**
     * The group id is matched against the pushed description, and isMuted is cleared as in
     * applyJsonUpdate.
     */
    public void applyAnnouncementUpdate(ConversationDescription result) {
        synchronized (lock) {
            SessionSnapshot current = state;
            if (!current.isVideo
                    || current.payload == null
                    || !groupId.equals(result.groupId)) {
                return;
            }
            GroupState updated = ((GroupState) state.payload).withGroup(result);
            if (updated == state.payload) {
                return;
            }
            SessionSnapshot reference = state;
            state = newState(
                    updated,
                    false,
                    reference.isHeld,
                    reference.isRinging,
                    reference.isConnecting,
                    reference.isActive,
                    true,
                    0,
                    null
            );
        }
        notifyListeners();
    }

    /**
     * Applies the group description first and then the member additions and removals on top of it.
     * No group-id check is made here, and isMuted is cleared.
     */
    public void applyMemberChanges(
            ConversationDescription group,
            ArrayList members,
            ArrayList removedMembers
    ) {
        synchronized (lock) {
            SessionSnapshot current = state;
            GroupState existing = (GroupState) current.payload;
            if (!current.isVideo || existing == null) {
                return;
            }
            GroupState updated = existing.withGroup(group).withMemberChanges(
                    members,
                    removedMembers
            );
            if (updated == existing) {
                return;
            }
            SessionSnapshot next = state;
            state = newState(
                    updated,
                    false,
                    next.isHeld,
                    next.isRinging,
                    next.isConnecting,
                    next.isActive,
                    true,
                    0,
                    null
            );
        }
        notifyListeners();
    }

    /**
     * The caller must hold lock. Each new snapshot's timestamp is one more than the current one,
     * so the first call after construction produces 2. Callers that keep flags pass isMuted,
     * isHeld, isRinging, isConnecting and isActive in the muted to held positions.
     */
    public SessionSnapshot newState(
            GroupState result,
            boolean muted,
            boolean pending,
            boolean active,
            boolean ending,
            boolean held,
            boolean video,
            int lastError,
            ProtocolException failure
    ) {
        return new SessionSnapshot(
                state.timestamp + 1,
                result,
                muted,
                pending,
                active,
                ending,
                held,
                video,
                lastError,
                failure
        );
    }

    /**
     * The entries and the snapshot are copied under the lock and posted outside it. Every listener
     * gets the same snapshot, tagged with the version it received at registration rather than a
     * new one.
     */
    public void notifyListeners() {
        ArrayList snapshot;
        SessionSnapshot current;
        synchronized (lock) {
            snapshot = new ArrayList<>(listeners.entrySet());
            current = state;
        }
        for (Map.Entry entry : (ArrayList<Map.Entry>) snapshot) {
            callbackDispatcher.runOnMainThread(
                    new DispatchTask(this, (DataCallbackDispatcher) entry.getKey(), (Long) entry.getValue(), current, 7)
            );
        }
    }
}
