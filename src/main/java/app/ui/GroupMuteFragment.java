/*
 * Lets the viewer mute one group member for a chosen duration, or lift an existing mute. Arguments
 * carry the group id, member id, role and current mute end. onStart opens or re-attaches a
 * group-info session with updateTask as its listener and posts refreshRunnable. onStop removes
 * both, and the session itself is closed only in onDestroy. applyState turns a session snapshot
 * into a loading, error, not-permitted or editable view and then re-evaluates the save button.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat.RefreshTask;
import app.chat2.SessionSnapshot;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;

import com.melnobex.sdk.ui.PageHeaderView;

import java.util.Objects;

public final class GroupMuteFragment extends Fragment {
	/**
	 * Durations in seconds, from 10 minutes (600) to 30 days (2592000); selectedDurationSeconds
	 * maps each radio id to one entry by index.
	 */
	public static final int[] MUTE_DURATIONS_SECONDS = {600, 3600, 43200, 86400, 259200, 604800, 1296000, 2592000};
	/**
	 * Main-thread handler, used here only to post and remove refreshRunnable.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final DataCallbackDispatcher updateTask = new DataCallbackDispatcher(6, this);
	public final RefreshTask refreshRunnable = new RefreshTask(21, this);
	public String groupId;
	public String memberId;
	public MemberRole memberRole;
	/**
	 * Epoch milliseconds when the current mute ends; 0 or a past time means no active mute.
	 */
	public long muteUntil;
	/**
	 * Latest snapshot handed to applyState; canMute reads it.
	 */
	public SessionSnapshot muteState;
	/**
	 * Group-info session, opened in loadConversation and closed in onDestroy; it stays null if
	 * opening throws.
	 */
	public GroupProfileSession conversationSubscription;
	public View statusView;
	public View actionRow;
	public ProgressBar progressBar;
	public TextView statusText;
	public RadioGroup durationGroup;
	public View muteOptionsContainer;
	public TextView saveButton;
	public StateView loadingController;
	/**
	 * While true, updateSaveButton disables every option and the save button.
	 */
	public boolean saving;

	/**
	 * A null group id or role throws NullPointerException; the member id may be null, and a
	 * negative mute end is stored as 0.
	 */
	public static GroupMuteFragment newInstance(String groupId, String memberId, MemberRole role, long muteUntilMs) {
		GroupMuteFragment fragment = new GroupMuteFragment();
		Bundle args = new Bundle();
		args.putString("popo.group-id", Objects.requireNonNull(groupId, "groupId"));
		args.putString("popo.member-id", memberId);
		String roleName = Objects.requireNonNull(role, "memberRole").name();
		args.putString("popo.member-role", roleName);
		long movedUntil = Math.max(0L, muteUntilMs);
		args.putLong("popo.mute-until", movedUntil);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		groupId = args == null ? null : args.getString("popo.group-id");
		memberId = args == null ? null : args.getString("popo.member-id");
		muteUntil = args == null ? 0L : args.getLong("popo.mute-until", 0L);
		String roleValue;
		if (args == null) {
			roleValue = null;
		} else {
			roleValue = args.getString("popo.member-role");
		}
		// An unknown role name leaves memberRole null, which loadConversation handles the same way
		// as a missing id.
		if (roleValue != null) {
			MemberRole role;
			try {
				role = MemberRole.valueOf(roleValue);
			} catch (IllegalArgumentException ignored) {
				role = null;
			}
			memberRole = role;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(2131558469, container, false);
	}

	@Override
	public final void onDestroy() {
		GroupProfileSession session = conversationSubscription;
		// The field is cleared before close, so nothing later in this fragment reaches a closed
		// session.
		conversationSubscription = null;
		if (session != null) {
			session.close();
		}
		super.onDestroy();
	}

	@Override
	public final void onDestroyView() {
		// Dropping these references makes applyState, loadConversation, updateSaveButton and
		// updateClearRow return early, so late callbacks do not touch dead views.
		statusView = null;
		StateView controller = loadingController;
		if (controller != null) {
			controller.release();
		}
		loadingController = null;
		actionRow = null;
		progressBar = null;
		statusText = null;
		durationGroup = null;
		muteOptionsContainer = null;
		saveButton = null;
		super.onDestroyView();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Runs on every start, so a session kept from an earlier start is reused.
		loadConversation();
		handler.post(refreshRunnable);
	}

	@Override
	public final void onStop() {
		// Only the listener is detached here; the session stays open for the next onStart.
		handler.removeCallbacks(refreshRunnable);
		GroupProfileSession session = conversationSubscription;
		if (session != null) {
			session.removeListener(updateTask);
		}
		super.onStop();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
		statusView = view.findViewById(2131362208);
		actionRow = view.findViewById(2131362214);
		StateView controller = new StateView(actionRow);
		loadingController = controller;
		progressBar = view.findViewById(2131362211);
		statusText = view.findViewById(2131362215);
		durationGroup = view.findViewById(2131362210);
		muteOptionsContainer = view.findViewById(2131362216);
		PageHeaderView header = view.findViewById(2131362209);
		saveButton = header.getActionTextView();
		View backButton = header.getBackButton();
		// Back, save and action-row clicks share ActionClickListener10, with kinds 0, 1 and 2.
		backButton.setOnClickListener(new ActionClickListener10(this, 0));
		durationGroup.setOnCheckedChangeListener(new SettingsCheckListener(this));
		saveButton.setOnClickListener(new ActionClickListener10(this, 1));
		actionRow.setOnClickListener(new ActionClickListener10(this, 2));
		// Sets the unmute option's visibility from muteUntil before any session state arrives.
		updateClearRow();
	}

	/**
	 * True only when a snapshot with a group payload exists, its isVideo flag is set and the
	 * viewer may change this member's role.
	 */
	public final boolean canMute() {
		SessionSnapshot state = muteState;
		GroupState group;
		if (state == null) {
			group = null;
		} else {
			group = (GroupState) state.payload;
		}
		if (group != null && state.isVideo) {
			MemberRole role = memberRole;
			if (role != null && ViewUtils.canChangeMemberRole(group, memberId, role)) {
				return true;
			}
		}
		return false;
	}

	public final void loadConversation() {
		String scope = groupId;
		// With a missing id or role, a fixed message is shown in a non-clickable action row
		// instead of loading.
		if (scope == null || scope.isEmpty() || memberId == null || memberId.isEmpty() || memberRole == null) {
			View view = statusView;
			if (view == null) {
				return;
			}
			view.setVisibility(8);
			actionRow.setVisibility(0);
			progressBar.setVisibility(8);
			statusText.setText(2131821100);
			actionRow.setClickable(false);
			return;
		}

		GroupProfileSession session = conversationSubscription;
		DataCallbackDispatcher updateTask = this.updateTask;
		// A kept session is re-attached and its current state applied at once; a freshly opened
		// one only gets the listener.
		if (session != null) {
			session.addListener(updateTask);
			SessionSnapshot state = conversationSubscription.getState();
			applyState(state);
			return;
		}

		try {
			String groupId = this.groupId;
			conversationSubscription = ImFacade.openGroupInfo(groupId);
			conversationSubscription.addListener(updateTask);
		} catch (ProtocolException error) {
			View statusView = this.statusView;
			if (statusView != null) {
				statusView.setVisibility(8);
				actionRow.setVisibility(0);
				progressBar.setVisibility(8);
				statusText.setText(2131821073);
				actionRow.setClickable(true);
			}
		}
	}

	public final void applyState(SessionSnapshot state) {
		if (statusView == null) {
			return;
		}
		muteState = state;
		GroupState group = (GroupState) state.payload;
		boolean canManage = false;
		// Same rule as canMute, evaluated on the incoming snapshot.
		if (group != null && state.isVideo && memberRole != null && ViewUtils.canChangeMemberRole(group, memberId, memberRole)) {
			canManage = true;
		}
		// With no group payload yet, isMuted selects the loading display; otherwise the error
		// display is shown.
		if (group == null) {
			statusView.setVisibility(8);
			if (state.isMuted) {
				progressBar.setVisibility(0);
				statusText.setText(2131821074);
				actionRow.setClickable(false);
				loadingController.showLoading();
			} else {
				progressBar.setVisibility(8);
				statusText.setText(2131821073);
				// Retrying is only offered when loading failed with an error.
				Object chatError = state.error;
				actionRow.setClickable(chatError != null);
				loadingController.showError();
			}
		} else if (!canManage) {
			statusView.setVisibility(8);
			progressBar.setVisibility(8);
			statusText.setText(2131821100);
			actionRow.setClickable(false);
			loadingController.showError();
		} else {
			statusView.setVisibility(0);
			loadingController.hide();
		}
		updateSaveButton();
	}

	// Returns the chosen mute duration in seconds, 0 to unmute, or -1 when nothing is selected.
	public final int selectedDurationSeconds() {
		RadioGroup group = durationGroup;
		if (group == null) {
			return -1;
		}
		int checked = group.getCheckedRadioButtonId();
		// 2131362216 is both the unmute radio id and the id muteOptionsContainer is found by, so
		// that container is the unmute option itself.
		if (checked == 2131362216) {
			return 0;
		}
		int[] durations = MUTE_DURATIONS_SECONDS;
		if (checked == 2131362200) {
			return durations[0];
		}
		if (checked == 2131362204) {
			return durations[1];
		}
		if (checked == 2131362201) {
			return durations[2];
		}
		if (checked == 2131362203) {
			return durations[3];
		}
		if (checked == 2131362206) {
			return durations[4];
		}
		if (checked == 2131362207) {
			return durations[5];
		}
		if (checked == 2131362202) {
			return durations[6];
		}
		return checked == 2131362205 ? durations[7] : -1;
	}

	public final void updateSaveButton() {
		if (durationGroup == null || saveButton == null) {
			return;
		}
		boolean state = canMute();
		boolean canSelect;
		// Options and save share one enabled flag; save also needs a selection, so with nothing
		// checked (-1) it stays disabled.
		if (state && !saving) {
			canSelect = true;
		} else {
			canSelect = false;
		}
		for (int index = 0; index < durationGroup.getChildCount(); ++index) {
			durationGroup.getChildAt(index).setEnabled(canSelect);
		}
		saveButton.setEnabled(canSelect && selectedDurationSeconds() >= 0);
	}

	public final void updateClearRow() {
		if (muteOptionsContainer == null || durationGroup == null) {
			return;
		}
		// Unmute is offered only while a mute is running. For example, muteUntil 0 gives a
		// negative difference, which hides the option and clears it if checked, so a hidden choice
		// cannot be saved.
		boolean active = muteUntil - System.currentTimeMillis() > 0L;
		int visibility;
		if (active) {
			visibility = 0;
		} else {
			visibility = 8;
		}
		muteOptionsContainer.setVisibility(visibility);
		if (!active && durationGroup.getCheckedRadioButtonId() == 2131362216) {
			durationGroup.clearCheck();
		}
		updateSaveButton();
	}
}
