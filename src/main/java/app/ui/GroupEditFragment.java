/*
 * Edits one text field of a group: its name, its remark or its announcement. It opens a
 * GroupProfileSession in onStart and listens to it until onStop. Each snapshot goes through
 * applyState, which checks the permission, fills in the current text once, finishes a save and
 * updates the status line. The draft and the original text are kept through onSaveInstanceState
 * and onCreate. The submit button is recomputed after every state or text change.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.EditTextWatcher;
import app.chat2.SessionSnapshot;
import app.chat2.ErrorCode;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.PopoTextEditPage;

import java.util.Objects;

public final class GroupEditFragment extends androidx.fragment.app.Fragment {

    /**
     * These bundle keys keep the edit mode by name, plus the first loaded text and the draft,
     * across recreation.
     */
    private static final String KEY_EDIT_MODE = "popo.group_edit.mode";
    private static final String KEY_ORIGINAL = "popo.group_edit.original";
    private static final String KEY_DRAFT = "popo.group_edit.draft";

    /**
     * The listener that receives session snapshots. It is added in onStart and removed in onStop.
     */
    public final DataCallbackDispatcher loadListener = new DataCallbackDispatcher(8, this);

    public String groupId;
    public int editMode;
    public String originalText;
    public EditText inputView;
    public TextView headerAction;
    public GroupProfileSession loadTask;
    /**
     * The text being saved. applyState compares it with the next snapshot that is not saving, to
     * decide whether to close the editor.
     */
    public String pendingText;
    public String draftText;
    /**
     * Set once originalText is known, whether it was loaded or restored. It gates submit and keeps
     * later snapshots from overwriting what the user typed.
     */
    public boolean restored;

    /**
     * Mode 1 is the name, 2 the remark and 3 the announcement. Any other mode reaches throw null,
     * which raises a NullPointerException.
     */
    public static GroupEditFragment newInstance(int mode, String str) {
        Objects.requireNonNull(str, "groupId");
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle args = new Bundle();
        args.putString("popo.group_id", str);
        String modeName;
        if (mode == 1) {
            modeName = "NAME";
        } else if (mode == 2) {
            modeName = "REMARK";
        } else if (mode == 3) {
            modeName = "ANNOUNCEMENT";
        } else {
            throw null;
        }
        args.putString(KEY_EDIT_MODE, modeName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        groupId = arguments == null ? null : arguments.getString("popo.group_id");
        try {
            // A missing or unknown mode name becomes mode 0. onStart and applyState then treat the
            // editor as forbidden.
            editMode = Helpers.parseEditMode(arguments == null ? "" : arguments.getString(KEY_EDIT_MODE, ""));
        } catch (IllegalArgumentException ignored) {
            editMode = 0;
        }
        if (bundle != null && bundle.containsKey(KEY_ORIGINAL)) {
            String string = bundle.getString(KEY_ORIGINAL, "");
            originalText = string;
            // If no draft was saved, the draft starts as the original text.
            draftText = bundle.getString(KEY_DRAFT, string);
            restored = true;
        }
        // Back is routed through BackCallback kind 6 for as long as this fragment lives.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackCallback(6, this, false));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_group_edit, viewGroup, false);
    }

    @Override
    public final void onDestroyView() {
        inputView = null;
        editPage = null;
        headerAction = null;
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        // The session is cleared before it is closed, so no later code sees a closed session.
        GroupProfileSession groupInfoView = loadTask;
        loadTask = null;
        if (groupInfoView != null) {
            groupInfoView.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Text is saved only once it has been loaded. The draft is the live input if the view
        // exists, or else the stored draft, or else the original.
        if (restored && originalText != null) {
            bundle.putString(KEY_ORIGINAL, originalText);
            bundle.putString(KEY_DRAFT, inputView == null ? draftText == null ? originalText : draftText : inputView.getText().toString());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The session is opened only once. On a later onStart the listener is added again and the
        // current state is applied straight away, since snapshots sent while stopped were missed.
        if (loadTask == null) {
            // Without a group id or a valid mode, no session is opened, and a view that exists
            // shows the forbidden state.
            if (groupId == null || groupId.isEmpty() || editMode == 0) {
                if (inputView != null) {
                    editPage.setInputEnabled(false);
                    editPage.setStatusText(R.string.popo_error_group_operation_forbidden);
                    updateSubmitState();
                }
            } else {
                try {
                    GroupProfileSession session = ImFacade.openGroupInfo(groupId);
                    loadTask = session;
                    session.addListener(loadListener);
                } catch (ProtocolException e) {
                    showError(e);
                }
            }
        } else {
            loadTask.addListener(loadListener);
            applyState(loadTask.getState());
        }
    }

    @Override
    public final void onStop() {
        GroupProfileSession groupInfoView = loadTask;
        if (groupInfoView != null) {
            groupInfoView.removeListener(loadListener);
        }
        super.onStop();
    }

    public PopoTextEditPage editPage;

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        editPage = (PopoTextEditPage) view;
        inputView = editPage.getInput();
        PageHeaderView header = editPage.getHeader();
        headerAction = header.getActionTextView();

        // Each mode gets its own title, hint and length limit: 100 characters for the name, 80 for
        // the remark, and 4000 for the multi-line announcement.
        if (editMode == 1) {
            editPage.setTitle(R.string.popo_group_name_title);
            editPage.setHint(R.string.popo_group_name_hint);
            editPage.setMultiLine(false);
            editPage.setMaximumLength(100);
        } else if (editMode == 2) {
            editPage.setTitle(R.string.popo_group_remark_title);
            editPage.setHint(R.string.popo_group_remark_hint);
            editPage.setMultiLine(false);
            editPage.setMaximumLength(80);
        } else if (editMode == 3) {
            editPage.setTitle(R.string.popo_group_announcement_title);
            editPage.setHint(R.string.popo_group_announcement_hint);
            editPage.setMultiLine(true);
            editPage.setMaximumLength(4000);
        }

        header.getBackButton().setOnClickListener(new NameEditSaveListener(this, 0));
        headerAction.setOnClickListener(new NameEditSaveListener(this, 1));

        // Input stays disabled until applyState confirms the permission, unless a restored draft
        // is put back below.
        editPage.setInputEnabled(false);
        inputView.addTextChangedListener(new EditTextWatcher(13, this));

        if (draftText != null) {
            inputView.setText(draftText);
            inputView.setSelection(inputView.length());
            editPage.setInputEnabled(true);
        }

        // The loading status stays until the first snapshot replaces it.
        editPage.setStatusText(R.string.group_edit_loading);
        updateSubmitState();
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
    }

    public final void applyState(SessionSnapshot call) {
        // Snapshots that arrive without a view are dropped. onStart applies the current state
        // again after the view exists.
        if (inputView == null) return;
        GroupState state = (GroupState) call.payload;
        ProtocolException error = call.error;
        // A snapshot with no group data either reports its error or, if it has none, changes
        // nothing.
        if (state == null) {
            if (error != null) showError(error);
            return;
        }

        // Mode 0, or any mode that is not 1, 2 or 3, counts as not allowed.
        boolean allowed = editMode == 1 ? state.canRenameGroup
                : editMode == 2 ? state.canEditRemark
                : editMode == 3 && state.canEditAnnouncement;
        if (!allowed) {
            if (inputView != null) {
                editPage.setInputEnabled(false);
                editPage.setStatusText(R.string.popo_error_group_operation_forbidden);
                updateSubmitState();
            }
            return;
        }

        // The server text is loaded into the input only the first time. A restored or already
        // loaded editor keeps the user's draft.
        if (!restored) {
            restored = true;
            originalText = extractText(state);
            inputView.setText(originalText);
            inputView.setSelection(inputView.length());
            editPage.setInputEnabled(true);
            inputView.requestFocus();
            inputView.post(new MainThreadTask(16, this));
        }

        if (pendingText != null) {
            // A save is judged only once the snapshot has stopped saving. If the server text now
            // equals the pending text and there is no error, the editor closes. Otherwise the
            // pending text is dropped and the form stays open.
            if (!isSaving(call)) {
                if (error == null && pendingText.equals(extractText(state))) {
                    originalText = pendingText;
                    pendingText = null;
                    getParentFragmentManager().popBackStack();
                    return;
                }
                pendingText = null;
            }
        }

        // Input is enabled only while the snapshot's isVideo flag is set and no save is running.
        editPage.setInputEnabled(call.isVideo && !isSaving(call));

        if (isSaving(call)) {
            editPage.setStatusText(R.string.popo_group_edit_saving);
        } else if (error != null) {
            editPage.setStatusText(errorStringRes(error));
        } else {
            editPage.setStatusText(editMode == 1
                    ? R.string.popo_group_name_status
                    : editMode == 2
                    ? R.string.popo_group_remark_status
                    : R.string.popo_group_announcement_status);
        }
        updateSubmitState();
    }

    public final void showError(ProtocolException exception) {
        if (inputView == null) return;
        editPage.setStatusText(errorStringRes(exception));
        editPage.setInputEnabled(restored);
        updateSubmitState();
        // Errors in category 4 only update the status line. Every other category also shows a
        // toast, if the fragment still has a context.
        if (exception.code.category != 4) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, errorStringRes(exception), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void updateSubmitState() {
        if (inputView == null || editPage == null || headerAction == null || editMode == 0) return;
        boolean saving = loadTask != null && isSaving(loadTask.getState());
        // Only a name may not be empty. A remark or announcement may be cleared.
        boolean valid = editMode != 1 || !getInputText().isEmpty();
        // Submit needs loaded text, no save in progress, and trimmed input that differs from the
        // original. For example, an original of "Team" with input "Team " stays disabled.
        boolean enabled = restored && !saving && valid && inputView != null && originalText != null
                && !getInputText().equals(originalText);
        editPage.setSubmitEnabled(enabled);
    }

    /**
     * Each mode reads its own busy flag from the snapshot: isRinging for the name, isConnecting
     * for the remark and isActive for the announcement. Mode 0 is never saving.
     */
    public final boolean isSaving(SessionSnapshot call) {
        if (editMode == 1) {
            return call.isRinging;
        }
        if (editMode == 2) {
            return call.isConnecting;
        }
        return editMode == 3 && call.isActive;
    }

    public final String getInputText() {
        String string;
        if (inputView == null) {
            string = "";
        } else {
            string = inputView.getText().toString().trim();
        }
        // Announcement line breaks are brought to "\n", so that "a\r\nb" and "a\rb" both become
        // "a\nb". That way the comparison with the original does not depend on the line ending.
        return editMode == 3 ? string.replace("\r\n", "\n").replace('\r', '\n') : string;
    }

    /**
     * Back while the editor is open (its BackCallback, kind 6): the draft is dropped and the
     * editor closes, as the header's back button does.
     */
    public final void closeEditor() {
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public final String extractText(GroupState groupState) {
        return editMode == 1 ? groupState.membership.groupName :
                editMode == 2 ? groupState.membership.remark :
                        groupState.group.announcement == null ? "" : groupState.group.announcement;
    }

    public static int errorStringRes(ProtocolException exception) {
        ErrorCode code = exception.code;
        // Forbidden and not-found errors map to the forbidden message. Category 3, NOT_INITIALIZED
        // and CANCELLED map to the network message, category 4 to no permission, and anything else
        // to the internal error.
        return (code == ErrorCode.GROUP_OPERATION_FORBIDDEN
                || code == ErrorCode.CONVERSATION_NOT_FOUND)
                ? R.string.popo_error_group_operation_forbidden :
                code.category == 3 || code == ErrorCode.NOT_INITIALIZED
                        || code == ErrorCode.CANCELLED
                        ? R.string.popo_error_network :
                                code.category == 4
                                        ? R.string.popo_error_no_permission :
                                        R.string.popo_error_internal;
    }
}
