/*
 * Screen for editing a friend's remark, driven by a FriendProfileSession opened from the user id
 * argument. onStart opens the session or reattaches to it and registers loadListener; onStop
 * unregisters the listener, and onDestroy closes the session. applySessionState takes snapshots,
 * seeds the input once from the loaded profile, settles a pending save and sets the status text.
 * The original remark and draft survive recreation through the saved-instance bundle, and
 * updateSubmitState enables submit only when the trimmed input differs from originalRemark and
 * nothing is busy.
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
import app.chat2.ConversationProfile;
import app.chat2.ErrorCode;
import app.chat2.FriendProfileSession;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;
import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.PopoTextEditPage;
import com.melnobex.host.R;

public final class RemarkEditFragment extends androidx.fragment.app.Fragment {
    /**
     * Listener registered with the session in onStart and removed in onStop.
     */
    public final FragmentTarget loadListener;
    public String userId;
    /**
     * Set once the original remark is known, from the profile or from restored state. It gates
     * input seeding, state saving and submit.
     */
    public boolean edited;
    public String originalRemark;
    /**
     * Draft restored from saved state; onViewCreated uses it to refill the input.
     */
    public String draftText;
    public FriendProfileSession session;
    public PopoTextEditPage editPage;
    public TextView submitView;
    public EditText inputView;
    /**
     * Text sent by the last submit; it stays non-null until a non-busy snapshot settles it.
     */
    public String pendingText;

    public RemarkEditFragment() {
        this.loadListener = new FragmentTarget(1, this);
    }

    /**
     * Resolves remark-specific facade failures to visible remark UI text.
     */
    public static int errorMessageFor(ProtocolException error) {
        // PROFILE_NOT_FOUND is tested first, so its category is never consulted. Example: a
        // category-4 code that is not NOT_INITIALIZED or CANCELLED maps to remark_error_busy;
        // category 3 maps to remark_error_not_friend.
        ErrorCode code = error.code;
        if (code == ErrorCode.PROFILE_NOT_FOUND) {
            return R.string.remark_error_load;
        } else {
            int category = code.category;
            if (category == 3 || code == ErrorCode.NOT_INITIALIZED || code == ErrorCode.CANCELLED) {
                return R.string.remark_error_not_friend;
            } else {
                return category == 4 ? R.string.remark_error_busy : R.string.remark_error_save;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.userId = args == null ? null : args.getString("popo.user_id");
        // Restores only when the original key exists, matching onSaveInstanceState, which writes
        // it only after a load. Setting edited keeps applySessionState from overwriting the
        // restored draft with the profile's remark; a missing draft falls back to the original.
        if (savedInstanceState != null && savedInstanceState.containsKey("popo.remark.original")) {
            this.originalRemark = savedInstanceState.getString("popo.remark.original", "");
            this.draftText = savedInstanceState.getString("popo.remark.draft", this.originalRemark);
            this.edited = true;
        }
        // Added with this fragment as lifecycle owner, so the dispatcher removes the callback when
        // the fragment is destroyed.
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackCallback(5, this, false));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_edit, container, false);
    }

    @Override
    public final void onDestroy() {
        // The field is cleared before close, so null checks such as the submit click and
        // updateSubmitState treat the page as having no session.
        FriendProfileSession current = this.session;
        this.session = null;
        if (current != null) {
            current.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // View references are dropped here; the many early returns on a null inputView keep later
        // callbacks away from a destroyed view while the fragment lives on.
        this.editPage = null;
        this.inputView = null;
        this.submitView = null;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves only after the remark has been loaded. The live input text wins, then an earlier
        // restored draft, then the original remark.
        if (this.edited && this.originalRemark != null) {
            outState.putString("popo.remark.original", this.originalRemark);
            EditText input = this.inputView;
            String draft;
            if (input == null) {
                draft = this.draftText;
                if (draft == null) {
                    draft = this.originalRemark;
                }
            } else {
                draft = input.getText().toString();
            }
            outState.putString("popo.remark.draft", draft);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        FriendProfileSession current = this.session;
        FragmentTarget listener = this.loadListener;
        // The first start opens the session; a missing or empty user id instead disables input and
        // shows the load-error status. Later starts reuse the session, re-register the listener
        // removed in onStop and apply its current state to catch up.
        if (current == null) {
            String id = this.userId;
            if (id != null && !id.isEmpty()) {
                try {
                    this.session = ImFacade.openUserProfile(this.userId);
                    this.session.addListener(listener);
                } catch (ProtocolException error) {
                    this.showError(error);
                }
            } else if (this.inputView != null) {
                // inputView and editPage are set and cleared together, so the inputView test also
                // covers editPage.
                this.editPage.setInputEnabled(false);
                this.editPage.setStatusText(R.string.remark_error_load);
                this.updateSubmitState();
            }
        } else {
            current.addListener(listener);
            this.applySessionState(this.session.getState());
        }
    }

    @Override
    public final void onStop() {
        FriendProfileSession current = this.session;
        if (current != null) {
            FragmentTarget listener = this.loadListener;
            // Removes the listener under the session's lock object, so the removal is serialized
            // with other code that synchronizes on it.
            synchronized (current.lock) {
                current.listeners.remove(listener);
            }
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        // The inflated root must be a PopoTextEditPage; otherwise the cast fails.
        this.editPage = (PopoTextEditPage) root;
        this.editPage.setTitle(R.string.remark_edit_title);
        this.editPage.setActionText(R.string.text_edit_submit);
        this.editPage.setHint(R.string.remark_edit_hint);
        this.editPage.setMultiLine(false);
        this.editPage.setMaximumLength(80);
        this.inputView = editPage.getInput();
        PageHeaderView header = editPage.getHeader();
        this.submitView = header.getActionTextView();
        // Both header controls share EditPageClickListener: action 0 goes back and action 1
        // submits.
        header.getBackButton().setOnClickListener(new EditPageClickListener(this, 0));
        this.submitView.setOnClickListener(new EditPageClickListener(this, 1));
        // Input stays disabled with a loading status until a profile arrives. If a restored draft
        // exists, it is shown at once with the cursor at its end and editing enabled.
        editPage.setInputEnabled(false);
        inputView.addTextChangedListener(new EditTextWatcher(8, this));
        editPage.setStatusText(R.string.remark_edit_loading);
        String savedDraft = this.draftText;
        if (savedDraft != null) {
            this.inputView.setText(savedDraft);
            this.inputView.setSelection(this.inputView.length());
            this.editPage.setInputEnabled(true);
        }
        this.updateSubmitState();
        ViewUtils.applyWindowInsetPadding(root, 2131099757, 0, false);
    }

    public final void applySessionState(SessionSnapshot state) {
        TextView currentInput = this.inputView;
        // Snapshots that arrive while the view is gone are ignored.
        if (currentInput == null) {
            return;
        }
        ConversationProfile profile = (ConversationProfile) state.payload;
        ProtocolException error = state.error;
        // With no profile yet, only an error is surfaced. A profile that cannot take a remark
        // disables input with the load-error status.
        if (profile == null) {
            if (error != null) {
                this.showError(error);
            }
            return;
        } else if (!profile.canSetRemark) {
            if (this.inputView != null) {
                this.editPage.setInputEnabled(false);
                this.editPage.setStatusText(R.string.remark_error_load);
                this.updateSubmitState();
            }
            return;
        }
        boolean wasInitialized = this.edited;
        String latestRemark = profile.remark;
        // Seeds the input only on the first usable profile. Later snapshots never overwrite what
        // the user typed, and after that originalRemark changes only through a confirmed save.
        if (!wasInitialized) {
            this.edited = true;
            this.originalRemark = latestRemark;
            this.inputView.setText(latestRemark);
            this.inputView.setSelection(this.inputView.length());
            this.editPage.setInputEnabled(true);
            this.inputView.requestFocus();
            this.inputView.post(new MainThreadTask(10, this));
        }
        String sentRemark = this.pendingText;
        boolean busy = state.isRinging;
        // A pending save is settled only once a snapshot is not busy. It counts as saved only with
        // no error and a profile remark equal to the sent text, e.g. sent "Ann" and remark "Ann",
        // and then the page closes. Any other outcome just clears pendingText so submit can be
        // retried.
        if (sentRemark != null && !busy) {
            if (error == null && sentRemark.equals(latestRemark)) {
                this.originalRemark = this.pendingText;
                this.pendingText = null;
                this.getParentFragmentManager().popBackStack();
                return;
            }
            this.pendingText = null;
        }
        // Input is editable only when state.isVideo is true and the session is not busy.
        this.editPage.setInputEnabled(state.isVideo && !busy);
        if (busy) {
            this.editPage.setStatusText(R.string.remark_edit_progress);
        } else if (error != null) {
            this.editPage.setStatusText(RemarkEditFragment.errorMessageFor(error));
        } else {
            this.editPage.setStatusText(R.string.remark_edit_ready);
        }
        this.updateSubmitState();
    }

    public final void showError(ProtocolException error) {
        if (this.inputView == null) {
            return;
        }
        this.editPage.setStatusText(RemarkEditFragment.errorMessageFor(error));
        // Input is re-enabled only if a remark was already loaded. Category-4 errors, which map to
        // the busy text, update the status without a toast.
        this.editPage.setInputEnabled(this.edited);
        this.updateSubmitState();
        if (error.code.category != 4) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, RemarkEditFragment.errorMessageFor(error), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public final void updateSubmitState() {
        if (this.inputView != null && this.editPage != null && this.submitView != null) {
            FriendProfileSession activeSession = this.session;
            // Example: with original "Ann", input " Ann " trims to "Ann" and submit stays
            // disabled; "Anna" enables it unless the session's snapshot reports isRinging.
            boolean busy = activeSession != null && activeSession.getState().isRinging;
            boolean canSave = this.edited && !busy && this.inputView != null && this.originalRemark != null && !this.inputView.getText().toString().trim().equals(this.originalRemark);
            this.editPage.setSubmitEnabled(canSave);
        }
    }
}
