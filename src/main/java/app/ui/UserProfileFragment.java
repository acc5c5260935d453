/*
 * Shows one user's profile and runs the actions on it: chat, block or mute, add or remove a
 * friend, report, per-conversation switches and group member role. onCreate reads the arguments
 * and any saved report. onViewCreated binds the views and their listeners. onStart opens or
 * reattaches a FriendProfileSession through loadProfile and a GroupProfileSession through
 * loadGroupProfile, whose snapshots reach bindState and handleGroupState. When the user is the
 * current account, no friend session is opened and bindMemberInfo or bindUser render the page
 * instead. Each action sets a pending flag before its session call, and bindState clears it once a
 * later snapshot shows success or an error.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.auth.ActionCallback;
import app.chat2.ChatMember;
import app.chat2.SessionSnapshot;
import app.chat2.Conversation;
import app.chat2.ConversationMembership;
import app.chat2.ConversationProfile;
import app.chat2.ErrorCode;
import app.chat2.FriendProfileSession;
import app.chat2.GroupMember;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;
import app.chat2.UserProfile;
import app.media.codec.CallbackAdapter;
import androidx.core.content.ContextCompat;
import app.auth.User;
import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;
import app.settings.ConversationSettingUpdate;

import java.util.Objects;

/**
 * Public fields hold two kinds of state: view references, which onDestroyView clears, and
 * operation flags and sessions, which outlive a view recreation until onDestroy.
 */
public final class UserProfileFragment extends Fragment {
    /**
     * Argument keys written by newInstance and ofGroupMember and read back once in onCreate.
     */
    private static final String ARG_USER_ID = "popo.user_id";
    private static final String ARG_SOURCE_CONVERSATION_ID = "popo.source_conversation_id";
    private static final String ARG_ADD_SOURCE = "popo.add_source";
    private static final String ARG_GROUP_ID = "popo.source_group_id";
    private static final String ARG_GROUP_ROLE = "popo.group_member_role";
    private static final String ARG_GROUP_MUTE_UNTIL = "popo.group_member_mute_until";

    /**
     * Keys for an unfinished report; onSaveInstanceState writes them only when both a reason and a
     * request id exist.
     */
    private static final String STATE_REPORT_REASON = "popo.report_reason";
    private static final String STATE_REPORT_REQUEST_ID = "popo.report_request_id";

    /**
     * View references assigned in onViewCreated and nulled in onDestroyView; bindState,
     * bindMemberInfo and showError test scrollView for null to tell that no view exists.
     */
    public ScrollView scrollView;
    public FrameLayout avatarContainer;
    public AvatarView avatarView;
    public TextView nameText;
    public TextView subtitleText;
    public View chatButton;
    public View chatIcon;
    public View groupSection;
    public View infoSection;
    public View remarkSection;
    public TextView remarkText;
    public TextView roleText;
    public TextView idText;
    public View signatureRow;
    public View signatureDivider;
    public TextView signatureText;
    public View bioRow;
    public View bioDivider;
    public TextView bioText;
    public Button blockButton;
    public Button actionButton;
    public View removeRow;
    public TextView removeText;
    public TextView reportText;
    public View groupPermissionsRow;
    public View roleRow;
    public Switch postSwitch;
    public Switch inviteSwitch;
    public View muteSection;
    public Switch muteSwitch;
    public View actionRow;
    public View loadingContainer;
    public StateView stateView;
    public ProgressBar progressBar;
    public TextView errorText;
    public Button retryButton;
    public TextView statusText;

    /**
     * Comes from the arguments, so it is null only when the fragment was created without them.
     */
    public String userId;
    public String sourceConversationId;
    /**
     * Set from the role argument and refreshed by handleGroupState; while null for another user,
     * loadGroupProfile opens no group session.
     */
    public MemberRole groupRole;
    public long groupMuteUntil;
    public FriendProfileSession profileSession;
    public GroupProfileSession groupSession;
    /**
     * Last non-null profile bound by bindState; updateActionRow shows the role row only once this
     * is set.
     */
    public ConversationProfile currentProfile;
    /**
     * Consumed once by loadProfile for an add-source session, then cleared; it lives only in this
     * field, so a recreated instance opens by user id instead.
     */
    public ConversationProfile prefetchedProfile;
    /**
     * Last group snapshot, read by updateActionRow and findGroupMember; it is null before the
     * first group update or after opening the group session failed.
     */
    public SessionSnapshot lastState;
    /**
     * True while bindLocalFallbackIfPossible content is on screen; bindState treats that as local
     * info to keep when a snapshot has no profile.
     */
    public boolean showingLocalInfo;
    /**
     * Records that opening the friend session failed with a retryable error, so reloadIfNeeded may
     * call loadProfile again.
     */
    public boolean retryOnError;
    public GroupMember groupMember;
    /**
     * Set while code changes the post and invite switches, so their change listeners can tell
     * programmatic changes from user taps.
     */
    public boolean updatingPermissions;
    /**
     * 0 when no change is in flight, otherwise PERMISSION_POST or PERMISSION_INVITE; setPermission
     * allows only one change at a time.
     */
    public int pendingPermission;
    /**
     * Mute request in flight and the value asked for; bindState shows that value while the session
     * reports blockPending, then toasts and clears both.
     */
    public boolean pendingMuteRequest;
    public Boolean pendingMuteValue;
    public boolean updatingMute;
    public boolean removeInProgress;
    /**
     * Default 2 is not an add source; isAddSource is true only for 1 and 3, and onCreate may
     * replace this from the arguments.
     */
    public int addSource = 2;
    /**
     * 0 means no report; 1 to 6 map to the names used in onSaveInstanceState.
     */
    public int reportReason;
    public String reportRequestId;
    public boolean reportInProgress;
    /**
     * Set when a saved report was restored; bindState submits it once and clears the flag.
     */
    public boolean pendingReport;
    public String sourceGroupId;
    /**
     * Read and cleared by onStart, which then refreshes the existing friend session once.
     */
    public boolean resumePending;
    /**
     * state.state of the last friend snapshot; retry picks its action from it, with 5 for remove,
     * 6 for report and any other value for a refresh.
     */
    public int lastOperation;

    /**
     * Values kept in pendingPermission; setPermission treats 1 as the pinned setting and any other
     * value as the muted setting.
     */
    private static final int PERMISSION_POST      = 1;
    private static final int PERMISSION_INVITE    = 2;

    /**
     * stateListener is attached to the friend session and loadListener to the group session; the
     * other two are registered with ImFacade only between onStart and onStop.
     */
    public final FragmentTarget stateListener = new FragmentTarget(0, this);
    public final DataCallbackDispatcher loadListener = new DataCallbackDispatcher(0, this);
    public final PendingAction accountListener = new PendingAction(1, this);
    public final MainThreadTask contactsListener = new MainThreadTask(9, this);

    /**
     * Maps an error to a string resource. PROFILE_NOT_FOUND is checked first; category 3,
     * NOT_INITIALIZED and CANCELLED share one message; category 4 gets its own; every other error
     * gets the generic one.
     */
    public static int errorMessageResId(ProtocolException e) {
        ErrorCode code = e.code;
        if (code == ErrorCode.PROFILE_NOT_FOUND) {
            return 2131821176;
        }
        int category = code.category;
        // Example: an error in category 4 that is not PROFILE_NOT_FOUND passes this test and
        // returns the category-4 message, while CANCELLED falls through to the last return.
        if (category != 3 && code != ErrorCode.NOT_INITIALIZED && code != ErrorCode.CANCELLED) {
            return category == 4 ? 2131820748 : 2131821178;
        }
        return 2131820718;
    }

    /**
     * Builds a fragment for a profile the caller already holds, so an add-source open can start
     * from that profile instead of loading it.
     */
    public static UserProfileFragment ofProfile(int source, ConversationProfile profile) {
        Objects.requireNonNull(profile, "profile");
        UserProfileFragment fragment = newInstance(source, profile.user.userId, null);
        fragment.prefetchedProfile = profile;
        return fragment;
    }

    /**
     * Group context goes into the arguments so onCreate restores group id, role and mute-until
     * after recreation; source 2 is not an add source. The member object is kept only in a field,
     * for findGroupMember and the local fallback.
     */
    public static UserProfileFragment ofGroupMember(String groupId, GroupMember member) {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(member, "member");
        UserProfileFragment fragment = newInstance(2, member.user.userId, null);
        Bundle args = fragment.requireArguments();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_GROUP_ROLE, member.role.name());
        args.putLong(ARG_GROUP_MUTE_UNTIL, member.sendForbiddenUntil);
        fragment.groupMember = member;
        return fragment;
    }

    /**
     * The source int is stored as a name through Helpers.sourceName and parsed back in onCreate;
     * sourceConversationId may be null, which also selects the header title.
     */
    public static UserProfileFragment newInstance(int source, String userId, String sourceConversationId) {
        Objects.requireNonNull(userId, "userId");
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_SOURCE_CONVERSATION_ID, sourceConversationId);
        args.putString(ARG_ADD_SOURCE, Helpers.sourceName(source));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Category 4 errors and RATE_LIMITED count as retryable; this decides the retry button, the
     * local fallback and reopening in reloadIfNeeded.
     */
    public static boolean isRetryableError(ProtocolException e) {
        return e.code.category == 4
                || e.code == ErrorCode.RATE_LIMITED;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        userId = args == null ? null : args.getString(ARG_USER_ID);
        sourceConversationId = args == null ? null : args.getString(ARG_SOURCE_CONVERSATION_ID);
        sourceGroupId = args == null ? null : args.getString(ARG_GROUP_ID);
        groupMuteUntil = args == null ? 0 : args.getLong(ARG_GROUP_MUTE_UNTIL, 0);
        if (args != null) {
            String src = args.getString(ARG_ADD_SOURCE);
            if (src != null) {
                try { addSource = Helpers.parseSource(src); }
                catch (IllegalArgumentException ignored) {}
            }
            String roleName = args.getString(ARG_GROUP_ROLE);
            if (roleName != null) {
                try { groupRole = MemberRole.valueOf(roleName); }
                catch (IllegalArgumentException ignored) { groupRole = null; }
            }
        }
        if (savedInstanceState != null) {
            String reasonName = savedInstanceState.getString(STATE_REPORT_REASON);
            // The request id is assigned even when the reason name is missing; reportReason then
            // stays 0, so submitReport does nothing with it.
            String rid = reportRequestId = savedInstanceState.getString(STATE_REPORT_REQUEST_ID);
            // A report is resumed only when both values were saved and the reason parses;
            // pendingReport then lets bindState resubmit it once the profile allows.
            if (reasonName != null && rid != null) {
                try {
                    reportReason = Helpers.parseReportReason(reasonName);
                    pendingReport = true;
                }
                catch (IllegalArgumentException ignored) { reportRequestId = null; }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; views are looked up and wired in onViewCreated.
        return inflater.inflate(2131558458, container, false);
    }

    @Override
    public final void onDestroy() {
        FriendProfileSession session = profileSession;
        profileSession = null;
        if (session != null) {
            session.close();
        }
        GroupProfileSession group = groupSession;
        groupSession = null;
        if (group != null) {
            group.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        scrollView = null;
        avatarContainer = null;
        avatarView = null;
        nameText = null;
        chatButton = null;
        chatIcon = null;
        subtitleText = null;
        groupSection = null;
        infoSection = null;
        remarkSection = null;
        remarkText = null;
        roleText = null;
        idText = null;
        signatureRow = null;
        signatureDivider = null;
        signatureText = null;
        bioRow = null;
        bioDivider = null;
        bioText = null;
        blockButton = null;
        actionButton = null;
        removeRow = null;
        removeText = null;
        reportText = null;
        groupPermissionsRow = null;
        roleRow = null;
        postSwitch = null;
        inviteSwitch = null;
        muteSection = null;
        muteSwitch = null;
        actionRow = null;
        // StateView wraps loadingContainer and is released before the reference is dropped.
        StateView view = stateView;
        if (view != null) {
            view.release();
        }
        stateView = null;
        progressBar = null;
        errorText = null;
        retryButton = null;
        statusText = null;
        currentProfile = null;
        prefetchedProfile = null;
        lastState = null;
        showingLocalInfo = false;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        int reason = reportReason;
        if (reason != 0 && reportRequestId != null) {
            String rname;
            switch (reason) {
                case 1: rname = "HARASSMENT"; break;
                case 2: rname = "INAPPROPRIATE_CONTENT"; break;
                case 3: rname = "FRAUD"; break;
                case 4: rname = "INFRINGEMENT"; break;
                case 5: rname = "IMPERSONATION"; break;
                case 6: rname = "OTHER"; break;
                default: throw null;
            }
            outState.putString(STATE_REPORT_REASON, rname);
            outState.putString(STATE_REPORT_REQUEST_ID, reportRequestId);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ImFacade.addConnectionListener(accountListener);
        ImFacade.addPendingRunnable(contactsListener);
        FriendProfileSession session = profileSession;
        boolean hadSession = session != null;
        if (session == null) { loadProfile(); }
        else {
            session.addListener(stateListener);
            bindState(profileSession.getState());
            if (resumePending) {
                resumePending = false;
                // The one-shot refresh skips add-source pages, whose session was opened with
                // refresh or from a given profile.
                if (!isAddSource()) refreshProfile();
            }
        }
        loadGroupProfile();
        // Only a session that existed before this start is checked for a stale retryable failure;
        // a session just opened by loadProfile is not.
        if (hadSession) reloadIfNeeded();
    }

    @Override
    public final void onStop() {
        ImFacade.removeConnectionListener(accountListener);
        ImFacade.removePendingRunnable(contactsListener);
        FriendProfileSession session = profileSession;
        if (session != null) {
            FragmentTarget listener = stateListener;
            synchronized (session.lock) {
                session.listeners.remove(listener);
            }
        }
        GroupProfileSession group = groupSession;
        if (group != null) group.removeListener(loadListener);
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        PageHeaderView header = view.findViewById(2131362276);
        header.setBackgroundResource(2131099764);
        header.setBottomDividerVisible(false);

        // Own profile, or one not opened from a conversation, uses one title; a profile reached
        // from a conversation uses the other.
        header.setTitle(isSelf() || sourceConversationId == null
            ? 2131821196 : 2131820839);

        scrollView = view.findViewById(2131362270);
        avatarContainer = view.findViewById(2131362266);
        // The avatar fills its container with match-parent size and is hidden from accessibility
        // because the container carries the description; the container stays disabled until
        // bindState finds a non-blank avatar URL.
        avatarView = new AvatarView(requireContext(), null);
        avatarContainer.addView(avatarView, new FrameLayout.LayoutParams(-1, -1));
        avatarView.setImportantForAccessibility(2);
        avatarContainer.setEnabled(false);
        nameText = view.findViewById(2131362274);
        chatButton = view.findViewById(2131362278);
        chatIcon = view.findViewById(2131362282);
        subtitleText = view.findViewById(2131362280);
        groupSection = view.findViewById(2131362273);
        infoSection = view.findViewById(2131362286);
        remarkSection = view.findViewById(2131362289);
        remarkText = view.findViewById(2131362288);
        roleText = view.findViewById(2131362287);
        idText = view.findViewById(2131362279);
        signatureRow = view.findViewById(2131362264);
        signatureDivider = view.findViewById(2131362263);
        signatureText = view.findViewById(2131362262);
        bioRow = view.findViewById(2131362292);
        bioDivider = view.findViewById(2131362291);
        bioText = view.findViewById(2131362290);
        blockButton = view.findViewById(2131362277);
        actionButton = view.findViewById(2131362265);
        removeRow = view.findViewById(2131362272);
        removeText = view.findViewById(2131362271);
        reportText = view.findViewById(2131362283);
        groupPermissionsRow = view.findViewById(2131362106);
        roleRow = view.findViewById(2131362100);
        postSwitch = view.findViewById(2131362102);
        inviteSwitch = view.findViewById(2131362101);
        muteSection = view.findViewById(2131362268);
        muteSwitch = view.findViewById(2131362269);
        ViewUtils.styleSwitches(postSwitch, inviteSwitch, muteSwitch);
        actionRow = view.findViewById(2131362275);
        loadingContainer = view.findViewById(2131362293);
        stateView = new StateView(loadingContainer);
        progressBar = view.findViewById(2131362281);
        errorText = view.findViewById(2131362294);
        retryButton = view.findViewById(2131362284);
        statusText = view.findViewById(2131362267);

        header.getBackButton().setOnClickListener(new ConversationActionListener(this, 9));
        retryButton.setOnClickListener(new ConversationActionListener(this, 0));
        statusText.setOnClickListener(new ConversationActionListener(this, 1));
        avatarContainer.setOnClickListener(new ConversationActionListener(this, 2));
        chatButton.setOnClickListener(new ConversationActionListener(this, 3));
        blockButton.setOnClickListener(new ConversationActionListener(this, 4));
        actionButton.setOnClickListener(new ConversationActionListener(this, 5));
        removeText.setOnClickListener(new ConversationActionListener(this, 6));
        reportText.setOnClickListener(new ConversationActionListener(this, 7));
        actionRow.setOnClickListener(new ConversationActionListener(this, 8));
        roleRow.setOnClickListener(new ConversationActionListener(this, 10));
        // Indices 0, 1 and 2 go to the post, invite and mute switches; the updatingPermissions and
        // updatingMute guards are set while code changes these switches.
        postSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        inviteSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        muteSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));

        // The result key combines group id and user id, so only results for this member in this
        // group arrive; the listener is tied to the view lifecycle and goes away with the view.
        if (sourceGroupId != null && userId != null) {
            String key = "popo.group-member-mute:" + sourceGroupId + ":" + userId;
            getParentFragmentManager().setFragmentResultListener(key, getViewLifecycleOwner(), new CallbackAdapter(24, this));
        }

        ViewUtils.applyWindowInsetPadding(view, 2131099764, 0, false);
    }

    /**
     * Replaces the fragment inside the container this one occupies; a fragment with no container
     * id, -1 or 0, shows a toast instead.
     */
    public final void openFragment(Fragment fragment, String tag) {
        int containerId = this.getId();
        if (containerId != -1 && containerId != 0) {
            ViewUtils.replaceFragment(getParentFragmentManager(), containerId, fragment, tag, false);
            return;
        }
        showToast(2131820842);
    }

    /**
     * Does nothing when detached or for a null or blank URL, and passes the trimmed URL to the
     * preview dialog.
     */
    public final void showAvatarPreview(String avatarUrl) {
        if (!isAdded() || avatarUrl == null) return;
        String trimmed = avatarUrl.trim();
        if (trimmed.isEmpty()) return;
        ImagePreviewDialog.newInstance(trimmed).show(getParentFragmentManager(), "popo-avatar-preview");
    }

    /**
     * A group session needs a group id, a user id, and either a known role or the current user.
     * Without them, the current user gets bindMemberInfo from cached data and others get
     * updateActionRow, which hides the role row.
     */
    public final void loadGroupProfile() {
        if (sourceGroupId == null || sourceGroupId.isEmpty() || userId == null || userId.isEmpty()
            || (groupRole == null && !isSelf())) {
            if (isSelf()) bindMemberInfo(findGroupMember(), lastState);
            else updateActionRow();
            return;
        }
        GroupProfileSession session = groupSession;
        DataCallbackDispatcher listener = loadListener;
        // An existing session is reattached and its current state replayed at once; a newly opened
        // one renders only when its first snapshot reaches loadListener.
        if (session != null) {
            session.addListener(listener);
            handleGroupState(groupSession.getState());
            return;
        }
        try {
            groupSession = ImFacade.openGroupInfo(sourceGroupId);
            groupSession.addListener(listener);
        } catch (ProtocolException e) {
            // On failure the stale snapshot is dropped, so updateActionRow hides the role row and
            // findGroupMember uses only the stored member.
            lastState = null;
            if (isSelf()) bindMemberInfo(findGroupMember(), null);
            else updateActionRow();
        }
    }

    /**
     * Opens the friend session for another user; without a view or user id it shows a not-found
     * error with no retry.
     */
    public final void loadProfile() {
        if (getView() != null && userId != null && !userId.isEmpty()) {
            // The current user never gets a friend session; the page is filled from the group
            // member or the account settings.
            if (isSelf()) {
                bindMemberInfo(findGroupMember(), lastState);
                return;
            }
            try {
                ConversationProfile snapshotProfile = prefetchedProfile;
                prefetchedProfile = null;
                // Add-source pages open from the prefetched profile when one exists, otherwise
                // with a refresh; other pages open by user id.
                FriendProfileSession session = isAddSource()
                    ? (snapshotProfile == null
                        ? ImFacade.openUserProfileRefresh(userId)
                        : ImFacade.openUserProfileFromProfile(snapshotProfile))
                    : ImFacade.openUserProfile(userId);
                profileSession = session;
                retryOnError = false;
                session.addListener(stateListener);
            } catch (ProtocolException e) {
                // Example: RATE_LIMITED with the user cached shows the local fallback instead of
                // an error page, and retryOnError lets reloadIfNeeded reopen later. A
                // non-retryable error always shows the error page without a retry button.
                retryOnError = isRetryableError(e);
                if (!isRetryableError(e) || !bindLocalFallbackIfPossible())
                    showError(errorMessageResId(e), isRetryableError(e));
            }
            return;
        }
        showError(2131821176, false);
    }

    /**
     * Expects profileSession to be non-null; a failed refresh only shows a toast, so the current
     * content stays on screen.
     */
    public final void refreshProfile() {
        try { profileSession.refresh(); }
        catch (ProtocolException e) { showToast(errorMessageResId(e)); }
    }

    /**
     * Renders a friend session snapshot and also detects when remove, report and mute requests
     * have finished.
     */
    public final void bindState(SessionSnapshot state) {
        // With no view the snapshot is skipped; onStart replays the session state when the view is
        // back.
        if (scrollView == null) {
            return;
        }
        ConversationProfile profile = (ConversationProfile) state.payload;
        currentProfile = profile;
        // Recorded for retry, which re-runs the operation this state names.
        lastOperation = state.state;
        ViewFlasher.hide(statusText);

        // No profile yet: keep local info if there is no error and the user is cached or already
        // shown, or if the error is retryable. Only when the fallback cannot be drawn does the
        // loading or error page appear.
        if (profile == null) {
            ProtocolException error = state.error;
            // Known local data (or a retryable failure) keeps the cached info on screen
            boolean hasLocalInfo = error == null
                    && ((userId != null && ImFacade.findUser(userId) != null) || showingLocalInfo);
            if (hasLocalInfo || (error != null && isRetryableError(error))) {
                if (bindLocalFallbackIfPossible()) return;
            }
            // A non-retryable error drops the local-info flag, so a later empty snapshot does not
            // bring the cached view back.
            if (error != null && !isRetryableError(error)) showingLocalInfo = false;
            scrollView.setVisibility(8);
            updateActionRow();
            // isMuted is treated as the loading signal here; otherwise the error page shows the
            // error's message or the generic one, with retry only for a retryable error.
            if (state.isMuted) {
                progressBar.setVisibility(0);
                errorText.setText(2131821174);
                retryButton.setVisibility(8);
                stateView.showLoading();
            } else {
                progressBar.setVisibility(8);
                errorText.setText(error != null ? errorMessageResId(error) : 2131821178);
                retryButton.setVisibility(error != null && isRetryableError(error) ? 0 : 8);
                stateView.showError();
            }
            return;
        }

        showingLocalInfo = false;
        stateView.showContent();
        scrollView.setVisibility(0);
        avatarView.setAvatar(profile.displayName, profile.user.avatar);
        avatarContainer.setContentDescription(getString(2131820719, profile.displayName));
        // The avatar is clickable for preview only when its URL is non-blank.
        avatarContainer.setEnabled(!profile.user.avatar.trim().isEmpty());
        // Remark wins over nickname as the title; the subtitle repeats the nickname only when a
        // remark is the title.
        nameText.setText(profile.remark.isEmpty() ? profile.user.nickname : profile.remark);
        // addingContact, meaning an add-source page for someone not yet a friend, swaps the group
        // section for the info section and changes the action button's text and colour.
        boolean addingContact = isAddSource() && !profile.isFriend();
        subtitleText.setText(getString(2131821177, profile.user.nickname));
        subtitleText.setVisibility(profile.remark.isEmpty() ? 8 : 0);
        idText.setText(profile.user.nickname);

        String remark = profile.user.username;
        boolean hasRemark = remark != null && !remark.isEmpty();
        boolean canAddFriend = ImFacade.canGroupMemberAddFriend();
        // The username is shown as signature only with manage permission: no group source, or
        // group members may add friends. Example: opened from a group where that is not allowed,
        // the signature row is hidden, but the info section's remark row can still show it.
        boolean allowManage = sourceGroupId == null || canAddFriend;

        groupSection.setVisibility(addingContact ? 8 : 0);
        infoSection.setVisibility(addingContact ? 0 : 8);
        remarkSection.setVisibility(addingContact && hasRemark ? 0 : 8);
        remarkText.setText(hasRemark ? remark : "");
        roleText.setText(addSource == 3 ? 2131821195 : 2131821194);

        boolean showSignature = hasRemark && allowManage;
        signatureRow.setVisibility(showSignature ? 0 : 8);
        signatureDivider.setVisibility(showSignature ? 0 : 8);
        signatureText.setText(showSignature ? remark : "");

        boolean hasBio = !profile.user.signature.isEmpty();
        bioRow.setVisibility(hasBio ? 0 : 8);
        bioDivider.setVisibility(hasBio ? 0 : 8);
        bioText.setText(profile.user.signature);

        blockButton.setVisibility(!addingContact && profile.canBlockUser ? 0 : 8);
        actionButton.setVisibility(allowManage && !profile.isFriend() && profile.canAddFriend ? 0 : 8);
        // 52dp tall with an 8dp top margin and no side margins
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) actionButton.getLayoutParams();
        // At density 2.0 this gives a 104 px height and a 16 px top margin; at 2.625, Math.round
        // turns 136.5 into 137 and gives a 21 px margin.
        lp.height = Math.round(52 * requireContext().getResources().getDisplayMetrics().density);
        lp.topMargin = Math.round(8 * requireContext().getResources().getDisplayMetrics().density);
        lp.setMarginStart(0);
        lp.setMarginEnd(0);
        actionButton.setLayoutParams(lp);
        actionButton.setText(addingContact ? 2131820906 : 2131820905);
        actionButton.setTextColor(ContextCompat.getColor(requireContext(),
                addingContact ? 2131099791 : 2131099801));
        actionButton.setBackgroundResource(2131231018);

        // These snapshot flags mark a remove and a report in progress; blockPending is read under
        // the session lock and marks a pending mute.
        boolean removing = state.isConnecting;
        boolean reporting = state.isActive;
        FriendProfileSession session = profileSession;
        boolean requestPending = false;
        if (session != null) {
            synchronized (session.lock) {
                requestPending = session.blockPending;
            }
        }
        // isVideo with no remove running gates every action control below.
        boolean canPermissionLoad = state.isVideo && !removing;
        ConversationMembership membership = profile.settings;
        // The switches need the source conversation to be this profile's conversation and the
        // membership to be active; the role row needs only the match.
        boolean canManage = sourceConversationId != null && sourceConversationId.equals(profile.conversationId) && membership.active;
        boolean hasGroupContext = sourceConversationId != null
                && sourceConversationId.equals(profile.conversationId);
        roleRow.setVisibility(hasGroupContext ? 0 : 8);
        roleRow.setEnabled(canPermissionLoad);
        groupPermissionsRow.setVisibility(canManage ? 0 : 8);
        // Suppress the switch listeners while syncing their state
        updatingPermissions = true;
        // A switch whose change is pending is not reset from the membership, so the user's toggle
        // stays until the request settles; post mirrors pinned and invite mirrors muted.
        if (pendingPermission != PERMISSION_POST
                && postSwitch.isChecked() != membership.pinned)
            postSwitch.setChecked(membership.pinned);
        if (pendingPermission != PERMISSION_INVITE
                && inviteSwitch.isChecked() != membership.muted)
            inviteSwitch.setChecked(membership.muted);
        updatingPermissions = false;
        // Post also needs pinnable; a pending switch is made unclickable so a second request
        // cannot start.
        postSwitch.setEnabled(canPermissionLoad && membership.pinnable);
        inviteSwitch.setEnabled(canPermissionLoad);
        postSwitch.setClickable(canPermissionLoad
                && pendingPermission != PERMISSION_POST);
        inviteSwitch.setClickable(canPermissionLoad
                && pendingPermission != PERMISSION_INVITE);

        muteSection.setVisibility(!addingContact && profile.canBlockUser ? 0 : 8);
        // Suppress the switch listener while syncing its state
        updatingMute = true;
        Boolean pendingValue;
        // While a block request is pending and its value is known, the switch shows the requested
        // value; otherwise it shows profile.blocked.
        boolean muteChecked = requestPending && (pendingValue = pendingMuteValue) != null
                ? pendingValue : profile.blocked;
        if (muteSwitch.isChecked() != muteChecked)
            muteSwitch.setChecked(muteChecked);
        updatingMute = false;
        muteSwitch.setEnabled(canPermissionLoad && profile.canBlockUser);

        blockButton.setEnabled(canPermissionLoad);
        actionButton.setEnabled(canPermissionLoad);
        // Chat needs both the action gate and canMessage; the icon is hidden with it.
        boolean hasConversation = canPermissionLoad && profile.canMessage;
        chatButton.setEnabled(hasConversation);
        chatButton.setClickable(hasConversation);
        chatButton.setFocusable(hasConversation);
        chatIcon.setVisibility(hasConversation ? 0 : 8);
        reportText.setVisibility(!addingContact && profile.canReportUser ? 0 : 8);
        // During a report the entry is disabled, dimmed to 0.55 and relabelled; removeText is
        // dimmed the same way while removing.
        reportText.setEnabled(canPermissionLoad && !reporting);
        reportText.setAlpha(reporting ? 0.55f : 1.0f);
        reportText.setText(reporting ? 2131821190 : 2131821189);
        removeRow.setVisibility(profile.isFriend() ? 0 : 8);
        removeText.setEnabled(canPermissionLoad);
        removeText.setAlpha(removing ? 0.55f : 1.0f);
        removeText.setText(removing ? 2131821172 : 2131821168);
        updateActionRow();
        // Removal is treated as done when the flag is set, no remove is running, the user is no
        // longer a friend and there is no error; the toast fires once because the flag is cleared.
        if (removeInProgress && !removing && !profile.isFriend() && state.error == null) {
            removeInProgress = false;
            showToast(2131821170);
        }
        // A finished report clears the reason and request id, so nothing is saved or resubmitted
        // later.
        if (reportInProgress && !reporting && state.error == null) {
            reportInProgress = false;
            reportReason = 0;
            reportRequestId = null;
            showToast(2131821187);
        }
        // Mute success is confirmed once blockPending is off; the toast is chosen by the value
        // that was asked for.
        if (pendingMuteRequest && !requestPending && state.error == null) {
            showToast(Boolean.TRUE.equals(pendingMuteValue)
                    ? 2131821164 : 2131821197);
            pendingMuteRequest = false;
            pendingMuteValue = null;
        }
        // Errors show in the status line unless the state is loading, or the error is in category
        // 4 while state is 2; failures of states 5, 6 and 4 also clear the matching pending flag.
        ProtocolException error = state.error;
        if (error != null && !state.isMuted
                && (error.code.category != 4 || state.state != 2)) {
            switch (state.state) {
                case 5:
                    removeInProgress = false;
                    statusText.setText(2131821167);
                    break;
                case 6:
                    reportInProgress = false;
                    // CAPABILITY_DISABLED and PROFILE_NOT_FOUND discard the report entirely; other
                    // errors keep reason and request id so retry can resubmit with the same id.
                    if (error.code != ErrorCode.CAPABILITY_DISABLED
                            && error.code != ErrorCode.PROFILE_NOT_FOUND) {
                        statusText.setText(2131821180);
                    } else {
                        reportReason = 0;
                        reportRequestId = null;
                        statusText.setText(2131821188);
                    }
                    break;
                case 4:
                    pendingMuteRequest = false;
                    pendingMuteValue = null;
                    statusText.setText(2131821160);
                    break;
                default:
                    statusText.setText(errorMessageResId(error));
                    break;
            }
            ViewFlasher.showBriefly(statusText);
        } else if (state.isMuted) {
            statusText.setText(2131821174);
            statusText.setVisibility(0);
        }
        // A report restored in onCreate is sent only once a profile without error allows actions
        // and reporting.
        if (pendingReport && state.error == null && canPermissionLoad && profile.canReportUser) {
            pendingReport = false;
            submitReport();
        }
    }

    /**
     * Draws whatever is known locally, with every action hidden or disabled; it returns false when
     * nothing is known, so callers show an error page instead.
     */
    public final boolean bindLocalFallbackIfPossible() {
        if (userId == null) return false;
        ChatMember cached = ImFacade.findUser(userId);
        GroupMember member = groupMember;
        // Priority is cached user, then group member, then the source conversation, which is
        // looked up only when neither of the first two exists.
        Conversation conversation = cached != null || member != null || sourceConversationId == null
                ? null : ImFacade.findConversation(sourceConversationId);
        // Only a conversation whose type is 1 and whose target is this user is accepted as a
        // source of name and avatar.
        if (conversation != null &&
                (conversation.type != 1 || !conversation.targetId.equals(userId)))
            conversation = null;
        if (cached == null && member == null && conversation == null) return false;
        String displayName = cached != null
                ? (cached.remark.isEmpty() ? cached.user.nickname : cached.remark)
                : member != null ? member.displayName : conversation.name;
        String avatarUrl = cached != null ? cached.user.avatar
                : member != null ? member.user.avatar : conversation.avatar;
        // Nickname, username and signature come only from a cached user. Example: with only a
        // group member, the name and avatar are the member's, the texts are empty and the group
        // section stays hidden.
        String address = cached == null ? "" : cached.user.nickname;
        String signature = cached == null ? null : cached.user.username;
        String bio = cached == null ? "" : cached.user.signature;
        stateView.showContent();
        scrollView.setVisibility(0);
        showingLocalInfo = true;
        avatarView.setAvatar(displayName, avatarUrl);
        avatarContainer.setEnabled(false);
        nameText.setText(displayName);
        subtitleText.setText(getString(2131821177, address));
        subtitleText.setVisibility(cached != null && !cached.remark.isEmpty() ? 0 : 8);
        chatButton.setEnabled(false);
        chatButton.setClickable(false);
        chatButton.setFocusable(false);
        chatIcon.setVisibility(8);
        groupSection.setVisibility(cached != null ? 0 : 8);
        infoSection.setVisibility(8);
        idText.setText(address);
        boolean hasSignature = signature != null && !signature.isEmpty();
        signatureRow.setVisibility(hasSignature ? 0 : 8);
        signatureDivider.setVisibility(hasSignature ? 0 : 8);
        signatureText.setText(hasSignature ? signature : "");
        boolean hasBio = !bio.isEmpty();
        bioRow.setVisibility(hasBio ? 0 : 8);
        bioDivider.setVisibility(hasBio ? 0 : 8);
        bioText.setText(bio);
        blockButton.setVisibility(8);
        actionButton.setVisibility(8);
        removeRow.setVisibility(8);
        reportText.setVisibility(8);
        groupPermissionsRow.setVisibility(8);
        roleRow.setVisibility(8);
        actionRow.setVisibility(8);
        // Mute is shown read-only, and only when a cached user supplies the blocked value.
        Boolean mute = cached != null ? cached.blocked : null;
        muteSection.setVisibility(mute != null ? 0 : 8);
        // Suppress the switch listener while syncing its state
        updatingMute = true;
        muteSwitch.setChecked(Boolean.TRUE.equals(mute));
        updatingMute = false;
        muteSwitch.setEnabled(false);
        return true;
    }

    /**
     * Stores the group snapshot and copies this user's role, mute-until and member entry from the
     * member preview; if the user is not listed, the earlier values stay.
     */
    public final void handleGroupState(SessionSnapshot state) {
        lastState = state;
        GroupState groupState = (GroupState) state.payload;
        if (groupState != null && userId != null) {
            for (GroupMember member : (java.util.List<GroupMember>) groupState.memberPreview) {
                if (!userId.equals(member.user.userId)) {
                    continue;
                }
                groupRole = member.role;
                groupMuteUntil = member.sendForbiddenUntil;
                groupMember = member;
                break;
            }
        }
        // The current user's page is redrawn from member data; for others only the role row
        // depends on group state.
        if (isSelf()) {
            bindMemberInfo(findGroupMember(), state);
            return;
        }
        updateActionRow();
    }

    /**
     * The role row shows only when a profile is bound, the group snapshot has a payload with
     * isVideo, the role is known and ViewUtils.canChangeMemberRole allows it; it is also disabled
     * whenever hidden.
     */
    public final void updateActionRow() {
        if (actionRow == null) {
            return;
        }
        SessionSnapshot state = lastState;
        GroupState groupState = state == null ? null : (GroupState) state.payload;
        boolean visible = currentProfile != null
                && groupState != null
                && state.isVideo
                && userId != null
                && groupRole != null
                && ViewUtils.canChangeMemberRole(
                        groupState, userId, groupRole);
        actionRow.setVisibility(visible ? 0 : 8);
        actionRow.setEnabled(visible);
    }

    /**
     * Used only for the current user. Fallback order: group member, then account settings, with
     * userId standing in for an empty nickname; only if both are missing does a status page
     * appear.
     */
    public final void bindMemberInfo(GroupMember member,
            SessionSnapshot state) {
        if (scrollView == null) {
            return;
        }
        ViewFlasher.hide(statusText);
        if (member != null) {
            UserProfile user = member.user;
            bindUser(member.displayName, user.avatar, user.nickname,
                    user.username, user.signature);
            return;
        }
        User settings = ImFacade.getSettings();
        if (settings != null) {
            String third = settings.nickname;
            String display = third.isEmpty()
                    ? settings.userId : third;
            bindUser(display, settings.avatar,
                    settings.nickname, settings.username,
                    settings.signature);
            return;
        }
        scrollView.setVisibility(8);
        ProtocolException error = state == null ? null : state.error;
        // A group payload without this member means not found, with no retry; an error outside
        // loading shows its message; anything else counts as still loading.
        if (state != null && state.payload != null) {
            progressBar.setVisibility(8);
            errorText.setText(2131821176);
            retryButton.setVisibility(8);
            stateView.showError();
            return;
        }
        if (error != null && state != null && !state.isMuted) {
            progressBar.setVisibility(8);
            errorText.setText(errorMessageResId(error));
            retryButton.setVisibility(isRetryableError(error) ? 0 : 8);
            stateView.showError();
            return;
        }
        progressBar.setVisibility(0);
        errorText.setText(2131821174);
        retryButton.setVisibility(8);
        stateView.showLoading();
    }

    /**
     * Fills the content page with every action hidden; avatarUrl is trimmed without a null check,
     * so callers pass a non-null URL. The signature follows the same manage rule as bindState.
     */
    public final void bindUser(String name, String avatarUrl, String address, String signature, String bio) {
        stateView.showContent();
        scrollView.setVisibility(0);
        avatarView.setAvatar(name, avatarUrl);
        avatarContainer.setContentDescription(getString(2131820719, name));
        avatarContainer.setEnabled(!avatarUrl.trim().isEmpty());
        nameText.setText(name);
        subtitleText.setVisibility(8);
        chatButton.setEnabled(false);
        chatButton.setClickable(false);
        chatButton.setFocusable(false);
        chatIcon.setVisibility(8);
        groupSection.setVisibility(0);
        infoSection.setVisibility(8);
        idText.setText(address);
        boolean allowManage = false;
        if (signature != null && !signature.isEmpty()) {
            boolean canAddFriend = ImFacade.canGroupMemberAddFriend();
            allowManage = sourceGroupId == null || canAddFriend;
        }
        signatureRow.setVisibility(allowManage ? 0 : 8);
        signatureDivider.setVisibility(allowManage ? 0 : 8);
        signatureText.setText(allowManage ? signature : "");
        String safeBio = bio == null ? "" : bio;
        bioRow.setVisibility(safeBio.isEmpty() ? 8 : 0);
        bioDivider.setVisibility(safeBio.isEmpty() ? 8 : 0);
        bioText.setText(safeBio);
        blockButton.setVisibility(8);
        actionButton.setVisibility(8);
        groupPermissionsRow.setVisibility(8);
        roleRow.setVisibility(8);
        muteSection.setVisibility(8);
        removeRow.setVisibility(8);
        reportText.setVisibility(8);
        actionRow.setVisibility(8);
    }

    /**
     * Prefers the stored member when its id matches, then searches the last group snapshot's
     * preview; returns null if neither has this user.
     */
    public final GroupMember findGroupMember() {
        if (groupMember != null && userId != null && userId.equals(groupMember.user.userId)) return groupMember;
        SessionSnapshot state = lastState;
        GroupState groupState = state == null ? null : (GroupState) state.payload;
        if (groupState != null && userId != null) {
            for (GroupMember m : (java.util.List<GroupMember>) groupState.memberPreview) {
                if (userId.equals(m.user.userId)) return m;
            }
        }
        return null;
    }

    /**
     * For the current user, a missing group session is reopened and an existing one gets
     * commitSession; failures only toast.
     */
    public final void retry() {
        if (isSelf()) {
            GroupProfileSession group = groupSession;
            if (group == null) loadGroupProfile();
            else {
                try {
                    group.commitSession();
                } catch (ProtocolException e) {
                    showToast(errorMessageResId(e));
                }
            }
            return;
        }
        FriendProfileSession session = profileSession;
        if (session == null) { loadProfile(); return; }
        // Other users: with no session, open one; otherwise re-run what lastOperation names, so 5
        // repeats removeFriend, 6 resubmits the report if still allowed, and anything else
        // refreshes.
        int operation = lastOperation;
        if (operation == 5) {
            if (session != null) {
                try { removeInProgress = true; session.removeFriend(); }
                catch (ProtocolException e) { removeInProgress = false; showToast(errorMessageResId(e)); }
            }
        } else if (operation == 6) {
            ConversationProfile profile = currentProfile;
            if (profile != null && profile.canReportUser) submitReport();
            else refreshProfile();
        } else if (operation == 4) {
            refreshProfile();
        } else refreshProfile();
    }

    /**
     * Called from onStart, and skipped for the current user and for add-source pages. Without a
     * session it reopens only after a retryable open failure.
     */
    public final void reloadIfNeeded() {
        if (getView() == null || isSelf() || isAddSource()) return;
        FriendProfileSession session = profileSession;
        if (session == null) {
            if (retryOnError) loadProfile();
            return;
        }
        SessionSnapshot state = session.getState();
        ProtocolException error = state.error;
        // Acts only on a session with no payload, not loading or held, whose error is retryable.
        // Example: RATE_LIMITED with isVideo false closes the session and opens a new one; with
        // isVideo true it refreshes in place.
        if (state.payload == null && !state.isMuted && !state.isHeld
                && error != null && isRetryableError(error)) {
            if (!state.isVideo) {
                session.close();
                profileSession = null;
                loadProfile();
                return;
            }
            try {
                session.refresh();
            } catch (ProtocolException e) {
                // best effort; a failed refresh is ignored here
            }
        }
    }

    /**
     * Error page with an optional retry button; ignored when no view exists.
     */
    public final void showError(int error, boolean retryable) {
        if (scrollView == null) {
            return;
        }
        scrollView.setVisibility(8);
        progressBar.setVisibility(8);
        errorText.setText(error);
        retryButton.setVisibility(retryable ? 0 : 8);
        stateView.showError();
    }

    /**
     * The pending value and flag are set before setBlocked, so bindState has the requested value
     * whenever it sees blockPending; a failed call clears both and toasts.
     */
    public final void setMuted(boolean muted) {
        FriendProfileSession session = profileSession;
        if (session == null) return;
        try {
            pendingMuteValue = muted;
            pendingMuteRequest = true;
            session.setBlocked(muted);
        } catch (ProtocolException e) {
            pendingMuteValue = null;
            pendingMuteRequest = false;
            showToast(errorMessageResId(e));
        }
    }

    /**
     * Only one permission change may run at a time: while one is pending, the switch just toggled
     * is reset to the profile's value under the guard and nothing is sent.
     */
    public final void setPermission(int permission, boolean allowed) {
        FriendProfileSession session = profileSession;
        if (session == null) {
            return;
        }
        if (pendingPermission != 0) {
            ConversationProfile profile = (ConversationProfile) session.getState().payload;
            if (profile != null) {
                updatingPermissions = true;
                ConversationMembership membership = profile.settings;
                if (permission == 1) {
                    postSwitch.setChecked(membership.pinned);
                } else {
                    inviteSwitch.setChecked(membership.muted);
                }
                updatingPermissions = false;
            }
            return;
        }
        // Marked pending before the call so bindState leaves this switch alone; permission 1
        // updates pinned and anything else muted, and the callback receives the result.
        pendingPermission = permission;
        try {
            if (permission == 1) {
                ActionCallback callback = new ActionCallback(5, this);
                session.updateSettings(ConversationSettingUpdate.pinned(allowed), callback);
            } else {
                ActionCallback callback = new ActionCallback(5, this);
                session.updateSettings(ConversationSettingUpdate.muted(allowed), callback);
            }
        } catch (ProtocolException e) {
            // On failure pending is cleared first, so bindState resets the switch to the
            // membership value, then a toast follows.
            pendingPermission = 0;
            bindState(session.getState());
            showToast(2131820824);
        }
    }

    /**
     * Sends nothing without a session, a non-zero reason and a request id; the same request id
     * goes out on every submit, including the resubmit after recreation.
     */
    public final void submitReport() {
        FriendProfileSession session = profileSession;
        int reason = reportReason;
        String requestId = reportRequestId;
        if (session != null && reason != 0 && requestId != null) {
            try {
                reportInProgress = true;
                session.reportUser(reason, requestId);
            } catch (ProtocolException e) {
                reportInProgress = false;
                showToast(errorMessageResId(e));
            }
        }
    }

    /**
     * Silently skipped when detached; duration 0 is Toast.LENGTH_SHORT.
     */
    public final void showToast(int messageResId) {
        Context context = getContext();
        if (context != null) Toast.makeText(context, messageResId, 0).show();
    }

    /**
     * Sources 1 and 3 are add sources; 3 also picks the role text in bindState.
     */
    public final boolean isAddSource() {
        return addSource == 1 || addSource == 3;
    }

    /**
     * Asks ImFacade for the current user id on every call, so the answer follows account changes;
     * a null userId never matches.
     */
    public final boolean isSelf() {
        String selfId = ImFacade.getCurrentUserId();
        return userId != null && userId.equals(selfId);
    }
}
