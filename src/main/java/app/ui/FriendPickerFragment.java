/*
 * Lets the user pick people from a member directory in one of two modes chosen by an argument. In
 * group creation, tapped profiles are toggled into a SelectionStore and the header action becomes
 * a create button. In contact-card mode, a tapped profile opens a RecipientsComposer popup.
 * ensureSessions opens sessions in onStart, the directory listener is attached only between
 * onStart and onStop, and views are bound in onViewCreated and released in onDestroyView.
 * onQueryChanged either filters the loaded directory locally or runs a remote search whose outcome
 * is matched by searchSequence. Each state change ends in refreshUi, which derives the whole
 * screen from query, directoryState, searchResults, lastError and busy.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnobex.host.R;

import com.melnobex.sdk.ui.DirectoryPickerView;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.PageHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.ChatClient;
import app.chat2.DirectoryState;
import app.chat2.DispatchTask3;
import app.chat2.ErrorCode;
import app.chat2.GroupCreateSession;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;
import app.chat2.SearchSession;
import app.common.SdkRuntime;
import app.session.SessionTask;

public final class FriendPickerFragment extends androidx.fragment.app.Fragment implements ProfileSnapshotListener, ItemCallback {
    private static final String ARG_CONTACT_CARD = "popo.friend-picker.contact-card";
    private static final String ARG_CONVERSATION_ID = "popo.friend-picker.conversation-id";
    private static final String ARG_RECIPIENT_NAME = "popo.friend-picker.recipient-name";
    private static final String ARG_RECIPIENT_AVATAR = "popo.friend-picker.recipient-avatar";
    private static final String ARG_GROUP_ID = "popo.friend-picker.group-id";
    /**
     * Saved-state keys. Only the request id and the selected ids survive recreation. The selected
     * profiles are not stored, so after a restore selectedItems starts empty while selectedIds is
     * refilled.
     */
    private static final String STATE_REQUEST_ID = "popo.group-create.request-id";
    private static final String STATE_SELECTED_IDS = "popo.group-create.selected-ids";
    /**
     * Main-looper handler from which cancelPendingSearch removes pendingSearch.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SelectionStore selectionStore = new SelectionStore();
    /**
     * Added to groupSession in onStart and removed in onStop, so directory updates reach this
     * fragment only while it is started.
     */
    public final CallbackDispatcher searchViewListener = new CallbackDispatcher(2, this);
    public boolean contactCardMode;
    public String conversationId;
    public String recipientName;
    public String recipientAvatar;
    public String groupId;
    public TextView actionText;
    public EditText searchInput;
    public DirectorySelectionSearchView selectionSearchView;
    public DirectoryPickerView directoryPicker;
    public SwipeRefreshLayout refreshLayout;
    public View emptyContainer;
    public StateView emptyStateView;
    public ProgressBar progressBar;
    public TextView emptyText;
    public LinearLayout selectedList;
    public RecipientsComposer contactCardPopup;
    /**
     * groupCreator is set only outside contact-card mode, and then groupSession is its directory.
     * In contact-card mode groupSession is opened on its own.
     */
    public GroupCreateSession groupCreator;
    public SearchSession imSession;
    public MemberDirectory groupSession;
    public DirectoryState directoryState;
    /**
     * Results for the current non-empty query. refreshUi shows these instead of the directory
     * whenever query is non-empty.
     */
    public ArrayList searchResults;
    public ProtocolException lastError;
    /**
     * Never null. Empty means the directory list is shown rather than search results.
     */
    public String query = "";
    public String requestId;
    public boolean busy;
    public boolean searching;
    public MainThreadTask pendingSearch;
    /**
     * Raised by each remote search and by onDestroyView, so a failure from an older search can be
     * told apart and dropped. Each SessionTask also receives the number.
     */
    public long searchSequence;
    public final EditTextWatcher queryWatcher = new EditTextWatcher(10, this);

    public FriendPickerFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Missing arguments mean group-create mode with no conversation, recipient, avatar or
        // group id.
        this.contactCardMode = args != null && args.getBoolean(ARG_CONTACT_CARD, false);
        this.conversationId = args == null ? null : args.getString(ARG_CONVERSATION_ID);
        this.recipientName = args == null ? null : args.getString(ARG_RECIPIENT_NAME);
        this.recipientAvatar = args == null ? null : args.getString(ARG_RECIPIENT_AVATAR);
        this.groupId = args != null ? args.getString(ARG_GROUP_ID) : null;
        // On recreation both selection collections are cleared first, so the restored id list
        // replaces rather than merges with what the store holds.
        if (savedInstanceState != null) {
            this.requestId = savedInstanceState.getString(STATE_REQUEST_ID);
            ArrayList selectedIds = savedInstanceState.getStringArrayList(STATE_SELECTED_IDS);
            SelectionStore store = this.selectionStore;
            ((LinkedHashMap) store.selectedItems).clear();
            ((LinkedHashSet) store.selectedIds).clear();
            if (selectedIds != null) {
                ((LinkedHashSet) store.selectedIds).addAll(selectedIds);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into a plain FrameLayout wrapper. onSnapshot later casts
        // requireView to ViewGroup and uses it as the popup parent.
        FrameLayout root = new FrameLayout(this.requireContext());
        inflater.inflate(R.layout.fragment_friend_picker, (ViewGroup) root, true);
        return root;
    }

    @Override
    public final void onDestroy() {
        // Each session field is nulled before its close call, so nothing later in teardown sees a
        // closed session.
        SearchSession imSession = this.imSession;
        this.imSession = null;
        if (imSession != null) {
            imSession.close();
        }

        GroupCreateSession groupCreator = this.groupCreator;
        this.groupCreator = null;
        MemberDirectory groupSession = this.groupSession;
        this.groupSession = null;
        // When a creator exists, groupSession is its directory, so only the creator is closed. The
        // directory is closed directly only in contact-card mode.
        if (groupCreator != null) {
            groupCreator.close();
        } else if (groupSession != null) {
            groupSession.close();
        }

        RecipientsComposer contactCardPopup = this.contactCardPopup;
        this.contactCardPopup = null;
        if (contactCardPopup != null) {
            contactCardPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Drops any queued search and raises searchSequence, so a search still running is treated
        // as stale once the views are gone. The session itself stays open until onDestroy.
        this.cancelPendingSearch();
        this.searchSequence += 1L;
        SearchSession imSession = this.imSession;
        if (imSession != null) {
            imSession.resetSession();
        }

        if (this.searchInput != null) {
            this.searchInput.removeTextChangedListener(this.queryWatcher);
        }

        // Both the RecyclerView adapter and the picker's own adapter field are cleared, so the
        // ContactListAdapter holding this fragment is dropped with the view.
        if (this.directoryPicker != null) {
            this.directoryPicker.setAdapter(null);
            this.directoryPicker.adapter = null;
        }

        if (this.selectionSearchView != null) {
            this.selectionSearchView.setActions(null);
        }

        // The popup is dismissed but kept in contactCardPopup, so onViewCreated can attach it to
        // the new view and show it again.
        RecipientsComposer contactCardPopup = this.contactCardPopup;
        if (contactCardPopup != null) {
            contactCardPopup.dismiss();
        }

        this.actionText = null;
        this.searchInput = null;
        this.selectionSearchView = null;
        this.directoryPicker = null;
        this.refreshLayout = null;
        // The state view is released before its reference is cleared.
        if (this.emptyStateView != null) {
            this.emptyStateView.release();
        }

        this.emptyStateView = null;
        this.progressBar = null;
        this.emptyText = null;
        this.selectedList = null;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        String currentRequestId = this.requestId;
        // A null request id is not written, so a restore reads null again.
        if (currentRequestId != null) {
            outState.putString(STATE_REQUEST_ID, currentRequestId);
        }

        SelectionStore store = this.selectionStore;
        store.getClass();
        // Ids are copied into a new ArrayList in their insertion order, as putStringArrayList
        // needs a list.
        outState.putStringArrayList(STATE_SELECTED_IDS, new ArrayList((LinkedHashSet) store.selectedIds));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Sessions are opened before the listener is added, so groupSession exists here unless
        // opening it failed.
        this.ensureSessions();
        if (this.groupSession != null) {
            this.groupSession.addListener(this.searchViewListener);
        }

    }

    @Override
    public final void onStop() {
        if (this.groupSession != null) {
            this.groupSession.removeListener(this.searchViewListener);
        }

        super.onStop();
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        // Contact-card mode swaps the title and removes the header action text. In group mode that
        // action becomes the create button below.
        PageHeaderView header = root.findViewById(R.id.header);
        header.setBottomDividerVisible(false);
        if (this.contactCardMode) {
            header.setTitle(R.string.popo_contact_card_add_title);
            header.setActionText((String) null);
        }

        this.actionText = header.getActionTextView();
        this.selectionSearchView = root.findViewById(R.id.directory_search);
        this.searchInput = this.selectionSearchView.getSearchInput();
        this.directoryPicker = root.findViewById(R.id.directory_picker);
        this.refreshLayout = root.findViewById(R.id.picker_refresh);
        this.emptyContainer = root.findViewById(R.id.empty_container);
        this.emptyStateView = new StateView(this.emptyContainer);
        this.progressBar = root.findViewById(R.id.progress_bar);
        this.emptyText = root.findViewById(R.id.empty_text);
        this.selectedList = root.findViewById(R.id.selected_list);
        View bottomArea = root.findViewById(R.id.bottom_area);
        if (this.contactCardMode) {
            bottomArea.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.popo_bg));
            this.emptyText.setTextSize(15.0F);
            ViewGroup.LayoutParams params = this.progressBar.getLayoutParams();
            // Converts 36 dp to pixels and rounds it; for example, density 2.0 gives 72 px. The
            // result is used for both width and height.
            params.height = params.width = Math.round(36.0F * this.getResources().getDisplayMetrics().density);
            this.progressBar.setLayoutParams(params);
        }

        // Adapter variant 1 serves contact-card mode and variant 2 group creation. It is also
        // stored on the picker so onDestroyView can clear it.
        this.directoryPicker.setAdapter(this.directoryPicker.adapter = new ContactListAdapter(this.contactCardMode ? 1 : 2, this));
        this.selectionSearchView.setActions(this);
        this.selectionSearchView.setSelectedPeopleVisible(!this.contactCardMode);
        if (this.contactCardMode) {
            this.searchInput.setHint(R.string.popo_search_hint);
        }

        this.refreshLayout.setColorSchemeResources(new int[]{R.color.popo_red});
        this.refreshLayout.setOnRefreshListener(new SearchRefreshListener(this));
        if (!this.contactCardMode) {
            // Only group mode wires the create action (variant 0). The back-button listener
            // (variant 1) is wired in both modes.
            this.actionText.setOnClickListener(new GroupCreateClickListener(this, 0));
        }

        if (!this.contactCardMode) {
            header.getBackButton().setContentDescription(this.getString(R.string.popo_common_back));
        }

        header.getBackButton().setOnClickListener(new GroupCreateClickListener(this, 1));
        // Queries are capped at 80 characters.
        this.searchInput.setFilters(new InputFilter[]{new MaxLengthFilter(80)});
        this.searchInput.addTextChangedListener(this.queryWatcher);
        this.searchInput.setOnEditorActionListener(new EditorActionListener(6, this));
        if (this.contactCardMode) {
            ViewUtils.applyWindowInsetPadding(bottomArea, R.color.popo_list_inset, R.color.popo_bg, false);
        } else {
            ViewUtils.applyWindowInsetPadding(bottomArea, R.color.popo_list_inset, 0, false);
        }

        // A popup that outlived the previous view is attached to the new root and shown again
        // without animation. Its dismiss flags are reset so it counts as open.
        RecipientsComposer contactCardPopup = this.contactCardPopup;
        if (contactCardPopup != null) {
            contactCardPopup.parent = (ViewGroup) root;
            contactCardPopup.dismissing = false;
            contactCardPopup.dismissed = false;
            contactCardPopup.show(false);
        }

        this.refreshUi();
    }

    /**
     * Does nothing when no search is queued.
     */
    public final void cancelPendingSearch() {
        MainThreadTask task = this.pendingSearch;
        this.pendingSearch = null;
        if (task != null) {
            this.mainHandler.removeCallbacks(task);
        }

    }

    /**
     * When the loaded directory is searchable, filters it locally and finishes at once. Otherwise,
     * a non-empty query with an open search session starts a remote search tagged with a fresh
     * sequence number. Any other case just stops the spinner.
     */
    public final void runSearch() {
        this.pendingSearch = null;
        final SearchSession session = this.imSession;
        final String current = this.query;
        if (ViewUtils.isSearchable(this.directoryState)) {
            this.searchResults = ViewUtils.filterMembers(this.directoryState, current);
            this.searching = false;
            this.lastError = null;
            this.refreshUi();
        } else if (session != null && !current.isEmpty()) {
            // For example, with searchSequence 4 this search is tagged 5 and searchSequence
            // becomes 5. A later search or onDestroyView raises it again.
            final long sequence = this.searchSequence + 1L;
            this.searchSequence = sequence;

            try {
                session.search(current, new SessionTask(this, sequence, current, 17));
            } catch (ProtocolException error) {
                // A newer search has started; drop this failure.
                if (sequence != this.searchSequence) {
                    return;
                }

                // A current failure stops the spinner and is shown through lastError.
                this.searching = false;
                this.lastError = error;
                this.refreshUi();
            }
        } else {
            this.searching = false;
            this.refreshUi();
        }

    }

    /**
     * Opens only what is still missing: the member directory and then the search session. The
     * directory is the contact list in contact-card mode and a group-creation session otherwise. A
     * failure is kept in lastError. The exception is a directory failure in contact-card mode,
     * which shows a toast and leaves the screen via back.
     */
    public final void ensureSessions() {
        if (this.groupSession == null) {
            try {
                if (this.contactCardMode) {
                    this.groupSession = ImFacade.openContacts();
                } else {
                    SdkRuntime initial = ImFacade.instance;
                    SdkRuntime sdk;
                    // Read the shared SDK instance under the facade's lock.
                    synchronized (ImFacade.class) {
                        sdk = ImFacade.instance;
                    }
                    // With no SDK instance, this becomes a ProtocolException handled below like
                    // any other opening failure.
                    if (sdk == null) {
                        throw new ProtocolException(ErrorCode.NOT_INITIALIZED, "Popo IM must be initialized before creating a group");
                    }
                    // The new creator is kept so onDestroy can close it, and its directory becomes
                    // groupSession.
                    this.groupSession = (this.groupCreator = ((ChatClient) sdk.fourth).createGroupSession()).directory;
                }
            } catch (ProtocolException error) {
                if (this.contactCardMode) {
                    String message = error.getMessage();
                    Context context = this.getContext();
                    if (context != null) {
                        // Shows the error's own message when it has text, otherwise a generic
                        // failure string.
                        Toast.makeText(context, message != null && !message.isEmpty() ? message : context.getString(R.string.popo_error_operation_failed), 0).show();
                    }

                    // Returns at once, so the search session is not opened and refreshUi does not
                    // run.
                    this.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    return;
                }

                this.lastError = error;
            }
        }

        if (this.imSession == null) {
            try {
                this.imSession = ImFacade.openSearch();
            } catch (ProtocolException error) {
                this.lastError = error;
            }
        }

        this.refreshUi();
    }

    /**
     * Does nothing until the picker and action views exist. It rebuilds the screen entirely from
     * fields, so it can follow any change.
     */
    public final void refreshUi() {
        DirectoryPickerView picker = this.directoryPicker;
        TextView action = this.actionText;
        if (picker != null && action != null) {
            ArrayList items;
            boolean loading;
            ProtocolException error;
            // A non-empty query shows searchResults (an empty list if none yet) with the search's
            // loading flag and error. An empty query shows the directory.
            if (!this.query.isEmpty()) {
                items = this.searchResults == null ? new ArrayList() : this.searchResults;
                loading = this.searching;
                error = this.lastError;
            } else {
                DirectoryState state = this.directoryState;
                if (state != null) {
                    items = ViewUtils.toDisplayItems(state.items);
                    loading = state.refreshing;
                    // The pull spinner reflects loadingMore only in group mode and only when items
                    // are already listed.
                    this.refreshLayout.setRefreshing(!this.contactCardMode && !items.isEmpty() && this.directoryState.loadingMore);
                    error = state.error;
                } else {
                    items = new ArrayList();
                    // Before any directory state arrives, contact-card mode and group mode with an
                    // open creator count as loading. Group mode whose creator failed shows
                    // lastError.
                    loading = this.contactCardMode || this.groupCreator != null;
                    error = this.lastError;
                }
            }

            if (this.selectedList != null) {
                DirectoryState state = this.directoryState;
                List selected = state == null ? new ArrayList() : state.initials;
                // The third argument is true only for an empty query, when not busy and when the
                // directory is searchable.
                ViewUtils.populateTagRow(this.selectedList, (List) selected, this.query.isEmpty() && !this.busy && ViewUtils.isSearchable(this.directoryState), new SearchRefreshListener(this));
            }

            // Contact-card mode passes no selected keys, and its second flag is true only for an
            // empty query. Group mode always passes true and its selected keys.
            picker.setItems((List) items, this.contactCardMode ? this.query.isEmpty() : true, this.contactCardMode ? Collections.emptySet() : this.selectionStore.selectedKeys(), Collections.emptySet());
            if (!this.contactCardMode) {
                this.selectionSearchView.updateItems(this.selectionStore.selectedValues());
                LinkedHashMap selectedPeople = (LinkedHashMap) this.selectionStore.selectedItems;
                // For example, with 3 people chosen the action shows the count form with 3. With
                // none it shows the plain create text, and the next line disables it.
                this.actionText.setText(selectedPeople.isEmpty() ? this.getString(R.string.popo_group_create_create) : this.getString(R.string.popo_group_create_create_count, new Object[]{ (selectedPeople.size())}));
                this.actionText.setEnabled(!selectedPeople.isEmpty() && !this.busy);
            }

            this.selectionSearchView.setInteractionEnabled(!this.busy);
            // Pull-to-refresh is enabled only in group mode, when not busy, and not while a search
            // for a non-empty query is running.
            this.refreshLayout.setEnabled(!this.contactCardMode && !this.busy && (this.query.isEmpty() || !this.searching));
            // 8 and 0 are View.GONE and View.VISIBLE.
            picker.setVisibility(items.isEmpty() ? 8 : 0);
            // Empty-state priority: any items hide it. Without items, busy shows the creating
            // text, then loading, then an error message, then a plain empty message.
            if (!items.isEmpty()) {
                this.emptyStateView.hide();
            } else if (this.busy) {
                this.progressBar.setVisibility(0);
                this.emptyText.setText(R.string.popo_group_create_creating);
                this.emptyStateView.showEmpty();
            } else if (loading) {
                this.progressBar.setVisibility(0);
                this.emptyText.setVisibility(this.contactCardMode ? 8 : 0);
                if (!this.contactCardMode) {
                    this.emptyText.setText(R.string.popo_group_create_loading_contacts);
                }

                // The full loading view is used only for the initial or refreshing directory load.
                // A loading search or a load with an error shows the empty panel with the spinner
                // instead.
                if (this.query.isEmpty() && error == null && (this.directoryState == null || this.directoryState.refreshing)) {
                    this.emptyStateView.showLoading();
                } else {
                    this.emptyStateView.showEmpty();
                }
            } else {
                int resource;
                if (error != null) {
                    this.progressBar.setVisibility(8);
                    this.emptyText.setVisibility(0);
                    if (this.contactCardMode) {
                        // In contact-card mode an empty query shows the empty-card text. A failed
                        // search shows the denied text for error category 4 and the generic
                        // failure text otherwise.
                        resource = this.query.isEmpty() ? R.string.popo_contact_card_empty : (error.code.category == 4 ? R.string.popo_search_denied : R.string.popo_search_failed);
                    } else {
                        resource = R.string.popo_group_create_load_failed;
                    }

                    this.emptyText.setText(resource);
                    this.emptyStateView.showEmpty();
                } else {
                    this.progressBar.setVisibility(8);
                    this.emptyText.setVisibility(0);
                    if (this.contactCardMode) {
                        resource = this.query.isEmpty() ? R.string.popo_contact_card_empty : R.string.popo_search_empty;
                    } else {
                        resource = this.query.isEmpty() ? R.string.popo_group_create_empty : R.string.popo_group_create_search_empty;
                    }

                    this.emptyText.setText(resource);
                    this.emptyStateView.showEmpty();
                }
            }

        }
    }

    @Override
    public final void onSnapshot(ProfileSnapshot profile) {
        // Ignored while busy. Contact-card mode opens a popup for the tapped profile unless one is
        // already showing. Group mode toggles the profile in the selection.
        if (!this.busy) {
            if (this.contactCardMode) {
                if (this.contactCardPopup == null && this.getView() != null) {
                    if (this.searchInput != null) {
                        // The keyboard is hidden and focus cleared before the popup appears.
                        InputMethodManager imm = (InputMethodManager) this.requireContext().getSystemService("input_method");
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
                        }

                        this.searchInput.clearFocus();
                    }

                    // An empty or missing recipient name falls back to the "me" label.
                    String title = this.recipientName == null || this.recipientName.isEmpty() ? this.getString(R.string.popo_directory_me) : this.recipientName;
                    String users = profile.userId;
                    Context context = this.requireContext();
                    DispatchTask3 afterDismiss = new DispatchTask3(this, 21, profile);
                    CardPopupContainer callback = new CardPopupContainer(context);
                    ContactRowView view = new ContactRowView(callback.getContext());
                    view.avatar.setAvatar(profile.nickname, profile.avatarUrl);
                    view.nameView.setText(profile.nickname);
                    // The preview row is 256 dp wide, wraps its height and is centred (gravity
                    // 17).
                    callback.addView(view, new FrameLayout.LayoutParams(callback.dpToPx(256), -2, 17));
                    callback.setPreviewClickListener(afterDismiss);
                    ViewGroup parent = (ViewGroup) this.requireView();
                    List participants = Collections.singletonList(new NamedValue(title, this.recipientAvatar));
                    SheetAction members = new SheetAction(this, profile, 13, false);
                    this.contactCardPopup = new RecipientsComposer(this, parent, participants, callback, members);
                    this.contactCardPopup.show(true);
                }

            } else {
                this.selectionStore.toggle(profile, Collections.emptySet());
                if (!this.selectionSearchView.clearQuery()) {
                    this.refreshUi();
                }

            }
        }
    }

    /**
     * Empty queries return immediately. Any queued search is dropped before a new query is
     * handled, and a searchable directory is filtered without showing the spinner.
     */
    public final void onQueryChanged() {
        if (!this.query.isEmpty()) {
            this.cancelPendingSearch();
            if (ViewUtils.isSearchable(this.directoryState)) {
                String search = this.query;
                this.searchResults = ViewUtils.filterMembers(this.directoryState, search);
                this.searching = false;
                this.lastError = null;
                this.refreshUi();
            } else {
                // searching is set before runSearch, so the spinner shows while the remote search
                // runs.
                this.searching = true;
                this.runSearch();
            }

        }
    }

    @Override
    public final void onItemSelected(ProfileSnapshot people) {
        // Ignored while busy. The person is removed from both selection collections by user id.
        if (!this.busy) {
            this.selectionStore.getClass();
            String userId = people.userId;
            ((LinkedHashMap) this.selectionStore.selectedItems).remove(userId);
            ((LinkedHashSet) this.selectionStore.selectedIds).remove(userId);
            this.refreshUi();
        }
    }
}
