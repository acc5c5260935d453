package app.ui;

import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ActionCallback;
import app.chat2.CallSnapshot;
import app.chat2.Conversation;
import app.chat2.ConversationDescription;
import app.chat2.ConversationMembership;
import app.chat2.ErrorCode;
import app.chat2.GroupMembership;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import java.util.Collections;
import java.util.List;

import ui.StateView;
import app.settings.ConversationSettingUpdate;

/**
 * Shows a group's profile, member preview and conversation switches, driven by a
 * GroupProfileSession opened from the group id argument. When the session can't be opened because
 * of a retryable error, a reduced view built from the cached conversation is shown instead.
 */
public final class GroupInfoFragment extends androidx.fragment.app.y_2 {
    private static final String ARG_GROUP_ID = "popo.group-id";
    private static final int PICKER_NOTIFICATION = 1;
    private static final int PICKER_STICKY = 2;

    public GroupProfileSession conversation;
    public String groupId;

    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public StateView stateHelper;
    public ProgressBar progressBar;
    public TextView messageView;
    public TextView titleView;
    public AvatarView avatarView;
    public TextView inviteButton;
    public LinearLayout nameRow;
    public TextView nameView;
    public LinearLayout adminRow;
    public LinearLayout actionsRow;
    public TextView subtitleView;
    public TextView idView;
    public TextView descriptionView;
    public View inviteSection;
    public View inviteDivider;
    public View arrowIcon;
    public View adminIcon;
    public View inviteRow;
    public View membersDivider;
    public SearchResultAdapter memberAdapter;
    public View historyRow;
    public View exitRow;
    public TextView leaveButton;
    public View settingsDivider;
    public View clearButton;
    public Switch notifySwitch;
    public Switch pinSwitch;

    public int pendingAction;
    public boolean suppressListener;
    public boolean leaving;
    public boolean pickerOpened;
    public boolean busy;
    public boolean retryOnResume;
    public boolean groupFallbackShown;

    /**
     * These are held as fields so that the same instances registered in K() can be removed in L()
     * and D().
     */
    public final DataCallbackDispatcher conversationObserver = new DataCallbackDispatcher(7, this);
    public final androidx.fragment.app.s_2 pickerLauncher =
            (androidx.fragment.app.s_2) P(new ResultListener(this),
                    new androidx.fragment.app.M_2(8));
    public final PendingAction conversationsListener = new PendingAction(4, this);
    public final MainThreadTask statusListener = new MainThreadTask(15, this);

    /**
     * A null error maps to the generic message. Only CONVERSATION_NOT_FOUND gets its own string.
     */
    public static int errorStringFor(ProtocolException error) {
        return error != null
                && error.code == ErrorCode.CONVERSATION_NOT_FOUND
                ? 2131821134 : 2131821129;
    }

    /**
     * The error must be non-null. Category 4, cancellation and rate limiting count as retryable.
     */
    public static boolean isRetryableError(ProtocolException error) {
        return error.code.category == 4
                || error.code == ErrorCode.CANCELLED
                || error.code == ErrorCode.RATE_LIMITED;
    }

    /**
     * A snapshot counts as failed only when isVideo is false and it carries a retryable error. K()
     * and refreshIfFailed() replace such a session rather than reuse it.
     */
    public static boolean hasRetryableError(CallSnapshot state) {
        return !state.isVideo && state.error != null && isRetryableError(state.error);
    }

    // Inflates the group info layout.
    @Override
    public final View C(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(2131558472, container, false);
    }

    // Closes the group session and stops observing it.
    @Override
    public final void D() {
        // The field is cleared before close(), so anything reading it during close sees no
        // session.
        GroupProfileSession current = conversation;
        conversation = null;
        if (current != null) {
            current.removeListener(conversationObserver);
            current.close();
        }
        E = true;
    }

    // Releases the view references.
    @Override
    public final void E() {
        // The adapter is emptied before it is dropped, so it keeps no member rows beyond this
        // view.
        if (memberAdapter != null) {
            memberAdapter.setItemsLimited(Collections.emptyList(), false, false);
        }
        memberAdapter = null;
        // The fallback views are gone, so the next view has to render the fallback again.
        groupFallbackShown = false;
        avatarView = null;
        inviteRow = null;
        membersDivider = null;
        scrollView = null;
        if (stateHelper != null) stateHelper.release();
        stateHelper = null;
        contentLayout = null;
        progressBar = null;
        messageView = null;
        titleView = null;
        inviteButton = null;
        nameView = null;
        nameRow = null;
        adminRow = null;
        subtitleView = null;
        idView = null;
        actionsRow = null;
        descriptionView = null;
        inviteSection = null;
        inviteDivider = null;
        arrowIcon = null;
        adminIcon = null;
        historyRow = null;
        exitRow = null;
        leaveButton = null;
        settingsDivider = null;
        clearButton = null;
        notifySwitch = null;
        pinSwitch = null;
        E = true;
    }

    // Registers the listeners and reopens or refreshes the group session.
    @Override
    public final void K() {
        E = true;
        ImFacade.addConversationsListener(conversationsListener);
        ImFacade.addStatusListener(statusListener);

        // Only a session that survived from before may hold a stale failure worth retrying. A
        // session opened just now skips refreshIfFailed().
        boolean hasConversation = conversation != null;
        if (conversation != null && hasRetryableError(conversation.getState())) {
            conversation.close();
            conversation = null;
        }
        if (conversation == null) {
            openConversation();
        } else {
            // The observer was removed in L(), so the current snapshot is rendered at once to
            // cover changes made while paused.
            conversation.addListener(conversationObserver);
            renderState(conversation.getState());
        }
        if (hasConversation && conversation != null) {
            refreshIfFailed();
        }
    }

    // Unregisters the listeners.
    @Override
    public final void L() {
        ImFacade.removeConversationsListener(conversationsListener);
        ImFacade.removeStatusListener(statusListener);
        // The session stays open while paused; only D() closes it.
        if (conversation != null) {
            conversation.removeListener(conversationObserver);
        }
        E = true;
    }

    // Binds the views and their click handlers.
    @Override
    public final void M(View view, Bundle savedInstanceState) {
        ViewUtils.applyWindowInsetPadding(view, 2131099764, 0, false);
        // A missing bundle leaves groupId null. openConversation() then shows the same message as
        // CONVERSATION_NOT_FOUND.
        BaseBundle args = this.f_2;
        groupId = args == null ? null : args.getString(ARG_GROUP_ID);

        scrollView = view.findViewById(R.id.group_info_scroll);
        contentLayout = view.findViewById(R.id.group_info_content);
        stateHelper = new StateView(contentLayout);
        progressBar = view.findViewById(R.id.group_info_progress);
        messageView = view.findViewById(R.id.group_info_message);

        PageHeaderView titleBar = view.findViewById(R.id.group_info_title_bar);
        titleBar.setBackgroundResource(2131099764);
        titleBar.setBottomDividerVisible(false);
        titleView = titleBar.getTitleView();
        inviteButton = view.findViewById(R.id.group_info_invite);
        inviteButton.setStateListAnimator(null);
        inviteButton.setBackground(null);
        if (Build.VERSION.SDK_INT >= 23) {
            com.umeng.commonsdk.internal.e_2.t(inviteButton);
        }
        nameRow = view.findViewById(R.id.group_info_name_row);
        nameView = view.findViewById(R.id.group_info_name);
        adminRow = view.findViewById(R.id.group_info_admin_row);
        subtitleView = view.findViewById(R.id.group_info_subtitle);
        idView = view.findViewById(R.id.group_info_id);
        actionsRow = view.findViewById(R.id.group_info_actions);
        descriptionView = view.findViewById(R.id.group_info_description);
        inviteSection = view.findViewById(R.id.group_info_invite_section);
        inviteDivider = view.findViewById(R.id.group_info_invite_divider);
        arrowIcon = view.findViewById(R.id.group_info_arrow);
        adminIcon = view.findViewById(R.id.group_info_admin_arrow);
        historyRow = view.findViewById(R.id.group_info_history);
        exitRow = view.findViewById(R.id.group_info_exit_row);
        leaveButton = view.findViewById(R.id.group_info_leave);
        settingsDivider = view.findViewById(R.id.group_info_settings_divider);
        clearButton = view.findViewById(R.id.group_info_clear);
        notifySwitch = view.findViewById(R.id.group_info_notify_switch);
        pinSwitch = view.findViewById(R.id.group_info_pin_switch);
        ViewUtils.styleSwitches(notifySwitch, pinSwitch);

        avatarView = view.findViewById(R.id.group_info_avatar);
        avatarView.setOnClickListener(new GroupMenuClickListener(this, 7));
        avatarView.setContentDescription(q(2131820980));
        // The avatar stays disabled until updateAvatar() knows whether it can be opened or
        // changed.
        avatarView.setEnabled(false);
        avatarView.setImportantForAccessibility(1);
        inviteRow = view.findViewById(R.id.group_info_invite_row);
        membersDivider = view.findViewById(R.id.group_info_members_divider);

        RecyclerView memberList = view.findViewById(R.id.group_info_members);
        // Requires an attached context.
        S();
        int spans = 5;
        memberList.setLayoutManager(new GridLayoutManager(spans));
        memberList.setNestedScrollingEnabled(false);
        memberAdapter = new SearchResultAdapter(this);
        memberList.setAdapter(memberAdapter);
        memberList.setItemAnimator(null);

        titleBar.getBackButton().setOnClickListener(new GroupMenuClickListener(this, 8));
        inviteButton.setOnClickListener(new GroupMenuClickListener(this, 9));
        nameRow.setOnClickListener(new GroupMenuClickListener(this, 10));
        adminRow.setOnClickListener(new GroupMenuClickListener(this, 0));
        actionsRow.setOnClickListener(new GroupMenuClickListener(this, 1));
        inviteSection.setOnClickListener(new GroupMenuClickListener(this, 2));
        leaveButton.setOnClickListener(new GroupMenuClickListener(this, 3));
        exitRow.setOnClickListener(new GroupMenuClickListener(this, 4));
        clearButton.setOnClickListener(new GroupMenuClickListener(this, 5));
        notifySwitch.setOnCheckedChangeListener(
                new CheckChangeListener(this, 0));
        pinSwitch.setOnCheckedChangeListener(
                new CheckChangeListener(this, 1));
        // Results posted under this key reach a ResultListener on this fragment.
        o()
                .d0("popo.group-remove-picker-result", s(),
                        new ResultListener(this));
        contentLayout.setOnClickListener(new GroupMenuClickListener(this, 6));
    }

    public final GroupState currentGroupInfo() {
        return conversation == null ? null : (GroupState) conversation.getState().payload;
    }

    /**
     * A null, empty or whitespace-only url counts as no image. Change permission decides the
     * description first, and the avatar is enabled if it can either be changed or opened.
     */
    public final void updateAvatar(String url, boolean canChange) {
        boolean canOpen = url != null && !url.trim().isEmpty();
        avatarView.setContentDescription(q(
                canChange ? 2131820983
                        : canOpen ? 2131820982 : 2131820980));
        avatarView.setEnabled(canChange || canOpen);
    }

    /**
     * This runs at most once, because pickerOpened is set before navigating. If nothing is popped,
     * a PopoNavigationActivity host is finished, and any other host gets manager.S().
     */
    public final void popBackOrFinish() {
        if (pickerOpened || !v()) return;
        pickerOpened = true;
        androidx.fragment.app.T_2 manager = o();
        boolean popped = manager.U(-1, 1, "popo-chat");
        if (!popped) {
            if (Q() instanceof PopoNavigationActivity) {
                PopoNavigationActivity activity = (PopoNavigationActivity) Q();
                activity.finish();
            } else {
                manager.S();
            }
        }
    }

    /**
     * The call is ignored when x_3 is -1 or 0.
     */
    public final void deliverResult(androidx.fragment.app.y_2 fragment, String key) {
        if (x_3 != -1 && x_3 != 0) {
            ViewUtils.replaceFragment(o(), x_3, fragment, key, false);
        }
    }

    /**
     * This does nothing when a session already exists. After a failure, retryOnResume records
     * whether refreshIfFailed() should try again.
     */
    public final void openConversation() {
        if (conversation != null) return;
        if (groupId == null || groupId.isEmpty()) {
            showError(2131821134);
            return;
        }
        try {
            conversation = ImFacade.openGroupInfo(groupId);
            retryOnResume = false;
            conversation.addListener(conversationObserver);
        } catch (ProtocolException error) {
            retryOnResume = isRetryableError(error);
            if (!isRetryableError(error) || !showCachedGroup()) {
                showError(errorStringFor(error));
            }
        }
    }

    /**
     * This returns early before the view is bound or after E(). With no payload it either keeps or
     * shows the cached fallback and returns, or hides the content and falls through to the loading
     * or error view.
     */
    public final void renderState(CallSnapshot state) {
        if (scrollView == null || contentLayout == null || memberAdapter == null) return;
        GroupState info = (GroupState) state.payload;
        ProtocolException error = state.error;
        boolean active = state.isVideo;
        if (info != null) {
            groupFallbackShown = false;
            stateHelper.showContent();
            scrollView.setVisibility(0);
            GroupMembership group = info.membership;
            avatarView.setAvatar(group.groupName, group.groupIcon);
            boolean canManage = info.canRenameGroup;
            updateAvatar(group.groupIcon, canManage);
            inviteRow.setVisibility(0);
            membersDivider.setVisibility(0);
            actionsRow.setVisibility(0);

            SearchResultAdapter adapter = memberAdapter;
            List members = info.memberPreview;
            boolean share = info.canShareGroup;
            boolean remove = info.canRemoveMember;
            adapter.setItemsLimited(members, share, remove);

            titleView.setText(r(2131821137, group.groupMemberCount));
            nameView.setText(group.displayName);
            // displayName must be non-null here. The id line is hidden when it would repeat the
            // group name.
            boolean sameName = group.displayName.equals(group.groupName);
            idView.setText(r(2131821135, group.groupName));
            idView.setVisibility(sameName ? 8 : 0);
            subtitleView.setText(group.groupName);
            ConversationDescription summary = info.group;
            String description = summary.introduction;
            descriptionView.setText(
                    description == null || description.trim().isEmpty()
                            ? q(2131821133)
                            : description);

            int shareVisibility =
                    (!share || !ImFacade.canUseGroupQrCode()) ? 8 : 0;
            inviteSection.setVisibility(shareVisibility);
            inviteDivider.setVisibility(shareVisibility);

            // There are 15 inline cells, minus one each for the share and remove tiles. With both
            // tiles the limit is 13, so a group of 13 with no further members hides inviteButton.
            int inlineLimit = 15 - (share ? 1 : 0) - (remove ? 1 : 0);
            int shownMembers = Math.min(members.size(), inlineLimit);
            boolean shownAll = !info.hasMoreMembers
                    && group.groupMemberCount <= shownMembers;
            inviteButton.setVisibility(shownAll ? 8 : 0);

            // Editing needs isVideo set and no leave in progress.
            boolean editable = active && !leaving;
            boolean remarkable = editable && info.canEditRemark;
            nameRow.setClickable(remarkable);
            nameRow.setContentDescription(remarkable
                    ? r(2131821138, nameView.getText()) : null);
            // 4 keeps the arrow's space so the row doesn't shift, while 8 removes it.
            arrowIcon.setVisibility(remarkable ? 0 : 4);
            adminRow.setClickable(editable && canManage);
            adminIcon.setVisibility(editable && canManage ? 0 : 4);

            exitRow.setVisibility(
                    (info.canManageAdmins || info.canManageMute) ? 0 : 8);
            historyRow.setVisibility((info.canLeaveGroup || info.canDissolveGroup) ? 0 : 8);
            leaveButton.setText(leaving ? 2131821072
                    : info.canDissolveGroup ? 2131820995 : 2131821064);
            leaveButton.setEnabled(active && !leaving);
            leaveButton.setAlpha(leaving ? 0.55F : 1F);
            clearButton.setVisibility(0);
            clearButton.setEnabled(active && !leaving);
            settingsDivider.setVisibility(0);

            // suppressListener is raised around the programmatic setChecked calls. notifySwitch
            // mirrors pinned and pinSwitch mirrors muted, the same pairing toggleSetting() uses. A
            // switch with its own request pending keeps the user's value.
            suppressListener = true;
            ConversationMembership conv = info.profile;
            if (pendingAction != 1 && notifySwitch.isChecked() != conv.pinned)
                notifySwitch.setChecked(conv.pinned);
            if (pendingAction != 2 && pinSwitch.isChecked() != conv.muted)
                pinSwitch.setChecked(conv.muted);
            suppressListener = false;
            boolean settingsEditable = active && !leaving;
            notifySwitch.setEnabled(settingsEditable && conv.pinnable);
            pinSwitch.setEnabled(settingsEditable);
            notifySwitch.setClickable(settingsEditable && pendingAction != PICKER_NOTIFICATION);
            pinSwitch.setClickable(settingsEditable && pendingAction != PICKER_STICKY);
        } else {
            // With no payload, a fallback already on screen is kept while there is no error, and a
            // retryable error also tries the cached group. If showCachedGroup() succeeds, the
            // method returns before any loading or error view.
            boolean retainedFallback = error == null && groupFallbackShown;
            boolean migratingFallback = error != null && isRetryableError(error);
            if (!retainedFallback && !migratingFallback || !showCachedGroup()) {
                if (error != null && !isRetryableError(error)) groupFallbackShown = false;
                scrollView.setVisibility(8);
            } else {
                return;
            }
        }
        // Without a payload, isMuted selects the loading view, and otherwise an error selects the
        // error view. When a payload exists, an error only raises a toast.
        if (info == null && state.isMuted) {
            progressBar.setVisibility(0);
            messageView.setText(2131821130);
            contentLayout.setClickable(false);
            stateHelper.showLoading();
        } else if (info == null && error != null) {
            progressBar.setVisibility(8);
            messageView.setText(errorStringFor(error));
            contentLayout.setClickable(active);
            stateHelper.showError();
        } else {
            stateHelper.showContent();
            // States 14 and 15 are not toasted, nor are category 4 errors in state 1 or 2.
            // refreshIfFailed() retries the latter on resume.
            boolean recovering = state.state == 14
                    || state.state == 15;
            boolean offlineError = error != null
                    && error.code.category == 4
                    && (state.state == 1 || state.state == 2);
            if (error != null && !recovering && !offlineError) {
                Toast.makeText(S(), errorStringFor(error), 0).show();
            }
        }
        // Not-found on a snapshot without isVideo leaves the screen entirely.
        if (!active && error != null
                && error.code == ErrorCode.CONVERSATION_NOT_FOUND) {
            popBackOrFinish();
        }
    }

    /**
     * This returns false before the view is bound or after E(). Otherwise it shows a read-only
     * view in which members, invite, settings and actions are hidden.
     */
    public final boolean showCachedGroup() {
        if (groupId == null || scrollView == null) return false;
        // For group id "42" the lookup key is "group_42". Only a type 2 entry whose targetId
        // equals groupId is accepted.
        Conversation group = ImFacade.findUser("group_" + groupId);
        if (group == null || group.type != 2 || !groupId.equals(group.targetId)) return false;
        stateHelper.showContent();
        scrollView.setVisibility(0);
        groupFallbackShown = true;
        titleView.setText(2131821136);
        avatarView.setAvatar(group.name, group.avatar);
        updateAvatar(group.avatar, false);
        inviteRow.setVisibility(8);
        membersDivider.setVisibility(8);
        inviteButton.setVisibility(8);
        nameView.setText(group.name);
        idView.setVisibility(8);
        nameRow.setClickable(false);
        nameRow.setContentDescription(null);
        arrowIcon.setVisibility(4);
        exitRow.setVisibility(8);
        historyRow.setVisibility(8);
        clearButton.setVisibility(8);
        settingsDivider.setVisibility(8);
        return true;
    }

    /**
     * There are three cases. With no session, it reopens only if the last failure was retryable. A
     * failed session is replaced. A retryable error in state 1 or 2 is committed again.
     */
    public final void refreshIfFailed() {
        if (G == null) return;
        if (conversation == null) {
            if (retryOnResume) openConversation();
            return;
        }
        if (hasRetryableError(conversation.getState())) {
            conversation.close();
            conversation = null;
            openConversation();
            return;
        }
        CallSnapshot state = conversation.getState();
        if (state.error == null || !isRetryableError(state.error)
                || state.state != 1 && state.state != 2) {
            return;
        }
        // A failure here is dropped, and the next resume checks again.
        try {
            conversation.commitSession();
        } catch (ProtocolException ignored) {
        }
    }

    /**
     * Only contentLayout is checked, because the other views are bound and cleared together with
     * it.
     */
    public final void showError(int message) {
        if (contentLayout == null) return;
        scrollView.setVisibility(8);
        progressBar.setVisibility(8);
        messageView.setText(message);
        stateHelper.showError();
    }

    /**
     * Only one setting request runs at a time. PICKER_NOTIFICATION sets pinned, and any other
     * value sets muted.
     */
    public final void toggleSetting(int which, boolean checked) {
        if (conversation == null) return;
        // While a request is pending, the touched switch snaps back to the profile value and the
        // toggle is dropped.
        if (pendingAction != 0) {
            GroupState info = (GroupState) conversation.getState().payload;
            if (info != null) {
                suppressListener = true;
                ConversationMembership conv = info.profile;
                if (which == PICKER_NOTIFICATION) notifySwitch.setChecked(conv.pinned);
                else pinSwitch.setChecked(conv.muted);
                suppressListener = false;
            }
            return;
        }
        // This is set before the call, so renderState() leaves the pending switch alone.
        pendingAction = which;
        try {
            if (which == PICKER_NOTIFICATION) {
                conversation.setConversationSetting(
                        ConversationSettingUpdate.pinned(checked),
                        new ActionCallback(6, this));
            } else {
                conversation.setConversationSetting(
                        ConversationSettingUpdate.muted(checked),
                        new ActionCallback(6, this));
            }
        } catch (ProtocolException e) {
            // On a synchronous failure the pending flag is cleared and the switches are re-synced
            // to the profile.
            pendingAction = 0;
            renderState(conversation.getState());
            showToast(2131820824);
        }
    }

    /**
     * No toast is shown when v() is false.
     */
    public final void showToast(int message) {
        if (v()) {
            Toast.makeText(S(), message, 0).show();
        }
    }
}
