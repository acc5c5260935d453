/*
 * Shows and edits the signed-in user's profile along with a set of settings rows. onCreateView
 * builds a User from the fragment arguments, fills the views through updateViews and attaches a
 * listener object to each row. Edits go out through three result launchers registered in the
 * constructor. Server work runs on the session client, with callbacks that report back into this
 * fragment's fields. The saving and refreshing flags stop a second edit or reload from starting
 * while one is in flight, and requestVersion lets stale load results be dropped.
 */
package app.auth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.RealtimeProtocol;
import app.chat2.ImFacade;
import app.compat.CompatHelper;
import app.session.SessionTask;

import com.melnobex.host.HostAvatarView;
import com.melnobex.host.TextEditActivity;

import app.ui.CacheSizeTask;

public final class ProfileFragment extends Fragment {
    public TextView nicknameValue;
    public TextView signatureValue;
    public TextView cacheSizeView;
    public View nicknameRow;
    public View signatureRow;
    public SwipeRefreshLayout refreshLayout;
    /**
     * True while a nickname or signature change is being saved. It blocks new edits and reloads
     * and dims the editable rows.
     */
    public boolean saving;
    /**
     * True while a profile load is outstanding. It is cleared by ProfileLoadCallback or when the
     * view is destroyed.
     */
    public boolean refreshing;
    /**
     * Bumped on each local profile change. A load result is applied only if the load started at
     * the same value, so a reload begun before an edit cannot overwrite that edit.
     */
    public int requestVersion;
    public User profile;
    public HostAvatarView avatarView;
    public TextView nicknameText;
    public TextView usernameText;
    /**
     * AndroidX requires result launchers to be registered before the fragment is created, so all
     * three are set up in the constructor rather than in onCreateView.
     */
    public final ActivityResultLauncher<Intent> textEditLauncher;
    public final ActivityResultLauncher<Intent> accountSecurityLauncher;
    public final ActivityResultLauncher<Intent> avatarLauncher;

    public ProfileFragment() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.textEditLauncher = this.registerForActivityResult(contract, new ProfileResultHandler(this, 0));
        contract = new ActivityResultContracts.StartActivityForResult();
        this.accountSecurityLauncher = this.registerForActivityResult(contract, new ProfileResultHandler(this, 1));
        contract = new ActivityResultContracts.StartActivityForResult();
        this.avatarLauncher = this.registerForActivityResult(contract, new ProfileResultHandler(this, 2));
    }

    /**
     * Static helper used by FieldEditClickListener. The field name travels in the intent and comes
     * back in the result, so ProfileResultHandler kind 0 knows which field to save. Does nothing
     * while a save is pending.
     */
    public static void startTextEdit(ProfileFragment fragment, String field, int titleRes, int labelRes, String value,
            int maximumLength, boolean required, boolean multiLine) {
        if (!fragment.saving) {
            Context context = fragment.requireContext();
            String title = fragment.getString(titleRes);
            String label = fragment.getString(labelRes);
            Intent intent = new Intent(context, TextEditActivity.class).putExtra("field", field).putExtra("title", title)
                    .putExtra("label", label).putExtra("value", value).putExtra("maximum_length", maximumLength)
                    .putExtra("required", required).putExtra("multi_line", multiLine);
            fragment.textEditLauncher.launch(intent);
        }
    }

    /**
     * Clears local session state and then sends the user back to login. ProfileLoadCallback calls
     * it when a load fails because the session expired.
     */
    public static void signOut(ProfileFragment fragment) {
        CompatHelper.resetFlags();
        LoginSessionManager.getInstance(fragment.requireContext()).messageStore.unbindLater();
        ImFacade.reset();
        RealtimeProtocol.redirectToLogin(fragment);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558452, group, false);
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        // Captures the layout's own padding before installing the insets listener, which receives
        // these values as its base. The following requestApplyInsets asks for insets to be
        // dispatched so the listener runs.
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(paddingLeft, paddingTop, paddingRight, paddingBottom, 2);
        ViewCompat.setOnApplyWindowInsetsListener(view, insetsListener);
        ViewCompat.requestApplyInsets(view);
        BaseBundle arguments = this.getArguments();
        // Missing arguments or keys give empty strings rather than null, so the later equals and
        // isEmpty calls on the profile fields have non-null values.
        this.profile = new User(arguments == null ? "" : arguments.getString("user_id", ""),
                arguments == null ? "" : arguments.getString("username", ""),
                arguments == null ? "" : arguments.getString("nickname", ""),
                arguments == null ? "" : arguments.getString("avatar", ""),
                arguments == null ? "" : arguments.getString("signature", ""));
        this.avatarView = (HostAvatarView) view.findViewById(2131362004);
        this.nicknameText = (TextView) view.findViewById(2131362010);
        this.usernameText = (TextView) view.findViewById(2131362024);
        this.nicknameValue = (TextView) view.findViewById(2131362012);
        this.signatureValue = (TextView) view.findViewById(2131362022);
        this.cacheSizeView = (TextView) view.findViewById(2131362003);
        this.nicknameRow = view.findViewById(2131362011);
        this.signatureRow = view.findViewById(2131362021);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(2131362018);
        this.refreshLayout.setColorSchemeResources(2131099807);
        this.refreshLayout.setProgressBackgroundColorSchemeResource(2131099727);
        this.refreshLayout.setOnRefreshListener(new ProfileResultHandler(this, 3));
        // Has to come after every view lookup above, because it writes into each of those views.
        this.updateViews();
        this.avatarView.setOnClickListener(new ProfileClickListener(this, 4));
        this.nicknameRow.setOnClickListener(new FieldEditClickListener(this, 0));
        this.signatureRow.setOnClickListener(new FieldEditClickListener(this, 1));
        view.findViewById(2131362017).setOnClickListener(new ProfileClickListener(this, 5));
        view.findViewById(2131362002).setOnClickListener(new ProfileClickListener(this, 6));
        view.findViewById(2131362023).setOnClickListener(new ProfileClickListener(this, 7));
        View privacyRow = view.findViewById(2131362016);
        // 0 is View.VISIBLE. The divider copies the row's visibility so the two show and hide
        // together.
        privacyRow.setVisibility(0);
        view.findViewById(2131362015).setVisibility(privacyRow.getVisibility());
        privacyRow.setOnClickListener(new ProfileClickListener(this, 8));
        // bindSettingRow hides both of these rows but still gives them their text and click
        // action.
        this.bindSettingRow(view, 2131362014, 2131362013, 2131820669, new ProfileActionRunnable(this, 1));
        this.bindSettingRow(view, 2131362008, 2131362007, 2131820662, new ProfileActionRunnable(this, 0));
        view.findViewById(2131362005).setOnClickListener(new ProfileClickListener(this, 0));
        view.findViewById(2131362006).setOnClickListener(new ProfileClickListener(this, 1));
        View actionButton = view.findViewById(2131362009);
        actionButton.setOnClickListener(new SendCodeClickListener(this, actionButton));
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Nulling refreshLayout makes any pending ProfileLoadCallback see a different layout and
        // drop its result. Clearing refreshing lets the next view start a load.
        this.refreshLayout = null;
        this.refreshing = false;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        TextView view = this.cacheSizeView;
        // cacheSizeView stays null until onCreateView has run.
        if (view != null) {
            view.setText(Formatter.formatFileSize(this.requireContext(), CacheSizeTask.totalSize(this.requireContext())));
        }
    }

    public final void bindSettingRow(View view, int rowId, int dividerId, int textRes, Runnable action) {
        View row = view.findViewById(rowId);
        // 8 is View.GONE, and the divider follows the row's visibility.
        row.setVisibility(8);
        view.findViewById(dividerId).setVisibility(row.getVisibility());
        ((TextView) row.findViewById(2131362001)).setText(textRes);
        row.setContentDescription(this.getString(textRes));
        row.setOnClickListener(new RunnableClickListener(action, 1));
    }

    /**
     * Starts a background reload of the profile. The reload is skipped, and the spinner stopped,
     * when the view is gone, a save or another load is running, or there is no profile.
     * keepRefreshing is handed to the callback, which leaves the spinner running when it is true.
     * The current requestVersion and the client's generation are captured now and travel with the
     * callback and the task.
     */
    public final void refreshProfile(boolean keepRefreshing) {
        SwipeRefreshLayout layout = this.refreshLayout;
        if (layout != null && !this.saving && !this.refreshing && this.profile != null) {
            this.refreshing = true;
            int version = this.requestVersion;
            HostApiClient client = LoginSessionManager.getInstance(this.requireContext()).sessionStore;
            String userId = this.profile.userId;
            ProfileLoadCallback callback = new ProfileLoadCallback(this, layout, keepRefreshing, version);
            long generation = client.currentGeneration();
            client.runAsync(callback, new SessionTask(client, userId, generation, 1));
            return;
        }
        if (layout != null) {
            layout.setRefreshing(false);
        }
    }

    /**
     * These intents may target apps or screens that are absent, such as the dialer, mail or
     * settings. A missing handler shows a toast instead of throwing.
     */
    public final void startActivitySafely(Intent intent) {
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.requireContext(), 2131820661, 0).show();
        }
    }

    public final void updateViews() {
        HostAvatarView view = this.avatarView;
        User current = this.profile;
        view.setAvatar(current.nickname, current.avatar);
        this.nicknameText.setText(this.profile.nickname);
        this.usernameText.setText(this.getString(2131820677, this.profile.username));
        this.nicknameValue.setText(this.profile.nickname);
        // An empty signature shows a placeholder string instead of a blank row.
        this.signatureValue.setText(this.profile.signature.isEmpty() ? this.getString(2131820679) : this.profile.signature);
        // The cache size is read again on every call here and on every resume.
        this.cacheSizeView.setText(Formatter.formatFileSize(this.requireContext(), CacheSizeTask.totalSize(this.requireContext())));
    }

    public final void setSaving(boolean saving) {
        this.saving = saving;
        boolean enabled = !saving;
        this.nicknameRow.setEnabled(enabled);
        this.signatureRow.setEnabled(enabled);
        // An alpha of 0.55 dims the rows while they are disabled.
        this.nicknameRow.setAlpha(saving ? 0.55F : 1.0F);
        this.signatureRow.setAlpha(saving ? 0.55F : 1.0F);
    }
}
