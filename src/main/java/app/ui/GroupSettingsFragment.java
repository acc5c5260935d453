/*
 * Shows a group's settings page. It reads the group id from its arguments, opens a
 * GroupProfileSession through ImFacade, and listens to it through loaderCallback while started.
 * The listener is added in onStart and removed in onStop, but the session is closed only in
 * onDestroy, so it outlives view recreation. View fields are nulled in onDestroyView, and methods
 * that touch views check adminRow or adminSwitch first. The flags requestPending, updatingAdmins
 * and refreshPending block applyPickedAdmins while any of them is set.
 */
package app.ui;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.media.codec.CallbackAdapter;
import com.melnobex.host.R;
import com.melnobex.sdk.ui.PageHeaderView;
import java.util.List;

public final class GroupSettingsFragment extends Fragment {
    private static final String ARG_GROUP_ID = "popo.group-id";

    public String groupId;
    public GroupProfileSession groupSession;
    public boolean requestPending;
    public boolean updatingAdmins;
    /**
     * True only while updateAdminSwitch sets the switch state itself.
     */
    public boolean suppressSwitchEvents;
    public boolean loadPending;
    public boolean refreshPending;

    public LinearLayout contentLayout;
    public StateView stateView;
    public View adminRow;
    public View memberRow;
    public View muteRow;
    public View transferRow;
    public View extraRow;
    public ProgressBar progressBar;
    public TextView statusText;
    public Switch notifySwitch;
    public Switch adminSwitch;

    /**
     * The same instance must be passed to addListener and removeListener so that removal matches.
     */
    public final DataCallbackDispatcher loaderCallback = new DataCallbackDispatcher(4, this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewUtils.applyWindowInsetPadding(view, R.color.page_background, 0, false);
        BaseBundle args = getArguments();
        groupId = args == null ? null : args.getString(ARG_GROUP_ID);
        contentLayout = view.findViewById(R.id.group_settings_content);
        adminRow = view.findViewById(R.id.group_settings_admin_row);
        // The state view wraps the admin row and is released in onDestroyView.
        stateView = new StateView(adminRow);
        progressBar = view.findViewById(R.id.group_settings_progress);
        statusText = view.findViewById(R.id.group_settings_status);
        memberRow = view.findViewById(R.id.group_members_row);
        muteRow = view.findViewById(R.id.group_mute_row);
        transferRow = view.findViewById(R.id.group_transfer_row);
        extraRow = view.findViewById(R.id.group_extra_admin_row);
        notifySwitch = view.findViewById(R.id.group_chat_notification_switch);
        adminSwitch = view.findViewById(R.id.group_extra_admin_switch);
        ViewUtils.styleSwitches(notifySwitch, adminSwitch);

        PageHeaderView header = view.findViewById(R.id.group_settings_header);
        // Each row's listener carries its own action code, 0 to 3; the two switches use codes 0
        // and 1.
        header.getBackButton().setOnClickListener(new ActionClickListener7(this, 0));
        memberRow.setOnClickListener(new ActionClickListener7(this, 1));
        transferRow.setOnClickListener(new ActionClickListener7(this, 2));
        adminRow.setOnClickListener(new ActionClickListener7(this, 3));
        notifySwitch.setOnCheckedChangeListener(
                new GroupSettingsSwitchListener(this, 0));
        adminSwitch.setOnCheckedChangeListener(
                new GroupSettingsSwitchListener(this, 1));
        // Picker results under this key reach the adapter only while the view lifecycle is active.
        getParentFragmentManager().setFragmentResultListener("popo.group-admin-picker-result", getViewLifecycleOwner(),
                new CallbackAdapter(27, this));
    }

    @Override
    public void onStart() {
        // marks the lifecycle callback as handled
        super.onStart();
        // The first start opens the session; later starts only re-attach the listener to the kept
        // session.
        if (groupSession == null) {
            loadGroup();
        } else {
            groupSession.addListener(loaderCallback);
        }
    }

    @Override
    public void onStop() {
        // Detaching here stops session callbacks while the page is not visible.
        if (groupSession != null) {
            groupSession.removeListener(loaderCallback);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Every view reference is cleared together, so a null adminRow means all of them are gone.
        contentLayout = null;
        if (stateView != null) {
            stateView.release();
        }
        stateView = null;
        adminRow = null;
        progressBar = null;
        statusText = null;
        memberRow = null;
        muteRow = null;
        transferRow = null;
        extraRow = null;
        notifySwitch = null;
        adminSwitch = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The field is cleared before close, so a later loadGroup opens a fresh session instead of
        // reusing a closed one.
        GroupProfileSession s = groupSession;
        groupSession = null;
        if (s != null) {
            s.removeListener(loaderCallback);
            s.close();
        }
        super.onDestroy();
    }

    /**
     * If a session already exists, it is re-listened and nothing is reopened. A null or empty id
     * shows the general error, and a ProtocolException from opening shows the load-failed text.
     * Both error displays run only when views exist; otherwise the failure is dropped silently.
     */
    public void loadGroup() {
        GroupProfileSession s = groupSession;
        if (s != null) {
            s.addListener(loaderCallback);
            return;
        }
        if (groupId == null || groupId.isEmpty()) {
            if (adminRow != null) {
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusText.setText(R.string.popo_error_general);
                stateView.showError();
            }
            return;
        }
        try {
            groupSession = ImFacade.openGroupInfo(groupId);
            groupSession.addListener(loaderCallback);
        } catch (ProtocolException e) {
            if (adminRow != null) {
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusText.setText(R.string.group_load_failed);
                stateView.showError();
            }
        }
    }

    /**
     * refreshPending is cleared before the attachment check, so a detached page still unblocks
     * later admin updates.
     */
    public void updateAdminSwitch(GroupProfileSession session) {
        refreshPending = false;
        if (!isAdded() || adminSwitch == null) {
            return;
        }
        GroupState state = (GroupState) session.getState().payload;
        // The switch is shown checked when joinApprovalRequired is set. It is enabled only when
        // canManageJoinApproval is set, and both read false when the payload is null.
        suppressSwitchEvents = true;
        boolean isAdmin = state != null && state.group.joinApprovalRequired;
        if (adminSwitch.isChecked() != isAdmin) {
            adminSwitch.setChecked(isAdmin);
        }
        suppressSwitchEvents = false;
        adminSwitch.setEnabled(state != null && state.canManageJoinApproval);
        adminSwitch.setClickable(true);
        // The toast is shown on every call that reaches this point, even when the switch state did
        // not change.
        Toast.makeText(requireContext(), R.string.group_admin_key_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing without a session and GroupState, without canManageAdmins, or while any of the
     * three pending flags is set. updatingAdmins is set before the call, and the result goes to
     * TypedDelegate code 1. A synchronous ProtocolException resets the flag and shows a toast.
     */
    public void applyPickedAdmins(List admins,
            List previous) {
        GroupProfileSession session = groupSession;
        GroupState state = session == null ? null : (GroupState) session.getState().payload;
        if (session == null || state == null || !state.canManageAdmins
                || updatingAdmins || requestPending || refreshPending) {
            return;
        }
        updatingAdmins = true;
        try {
            session.updateAdmins(admins, previous, new TypedDelegate(1, this));
        } catch (ProtocolException e) {
            updatingAdmins = false;
            Toast.makeText(requireContext(), R.string.group_admin_update_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Whether the page is attached with its views, so a result may still update them. */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    /** Opens a member picker over this page, in its container, with back navigation. */
    public void showPicker(Fragment picker, String tag) {
        // The replace runs only when the fragment's id is neither 0 nor -1.
        if (getId() != -1 && getId() != 0) {
            ViewUtils.replaceFragment(getParentFragmentManager(), getId(), picker, tag, false);
        }
    }
}
