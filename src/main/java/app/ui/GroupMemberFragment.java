/*
 * Lets the user pick users to add to a group, keeping the picks in a SelectionStore plus an
 * invitations map that gives each new pick a random UUID string. For a group id from the
 * arguments, onStart opens four sessions: group info, group members, contacts and search. onStart
 * also attaches listeners, and onStop removes them. refreshUi rebuilds the list, chips, action
 * button and status area from pageState, selectionPage, pickerState and the search fields. A query
 * filters pageState locally when ViewUtils.isSearchable allows it; otherwise it goes to the search
 * session, and searchSerial marks older results as outdated. The selection survives recreation
 * through the saved-instance bundle. View references are cleared in onDestroyView, so refreshUi
 * does nothing when views are absent.
 */
package app.ui;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.SessionSnapshot;
import app.chat2.DefaultCallbacks;
import app.chat2.DirectoryState;
import app.chat2.ErrorCode;
import app.chat2.GroupMember;
import app.chat2.GroupProfileSession;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;
import app.chat2.SearchSession;
import app.session.SessionTask;
import com.melnobex.sdk.ui.DirectoryPickerView;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.PageHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public final class GroupMemberFragment extends androidx.fragment.app.Fragment implements ProfileSnapshotListener, ItemCallback {
    /**
     * Runs on the main looper; cancelPendingSearch removes pendingSearch from this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds selectedItems keyed by user id and a selectedIds set. After recreation only the ids
     * are restored.
     */
    public final SelectionStore selection = new SelectionStore();
    /**
     * Maps user id to the UUID string made when that user was selected. Its insertion order
     * matters because keys and values are saved as two parallel lists.
     */
    public final LinkedHashMap invitations = new LinkedHashMap<>();
    /**
     * Created once with the fragment, so onStop removes the same listener instance that onStart
     * added.
     */
    public final DataCallbackDispatcher membersListener = new DataCallbackDispatcher(5, this);
    public final MembersListener pageListener = new MembersListener(this, 0);
    public final MembersListener requestListener = new MembersListener(this, 1);
    public String groupId;
    public MemberDirectory invitesSource;
    public MemberDirectory requestsSource;
    public GroupProfileSession membersSource;
    public SearchSession searchSource;
    public TextView titleView;
    public TextView actionView;
    public EditText searchInput;
    public DirectorySelectionSearchView searchView;
    public DirectoryPickerView pickerView;
    public SwipeRefreshLayout refreshLayout;
    public StateView emptyHelper;
    public ProgressBar progressBar;
    public TextView statusText;
    public View headerView;
    public LinearLayout suggestionContainer;
    public SessionSnapshot pickerState;
    public DirectoryState pageState;
    public DirectoryState selectionPage;
    /**
     * An empty query means the page list is shown; refreshUi and onRefresh branch on isEmpty
     * rather than on null.
     */
    public String searchQuery = "";
    public final EditTextWatcher textWatcher = new EditTextWatcher(11, this);
    public boolean searching;
    /**
     * Incremented for each remote search and in onDestroyView. A failure is reported only if its
     * serial still matches, so older searches cannot overwrite newer state.
     */
    public long searchSerial;
    public ArrayList searchResults;
    /**
     * Kept so cancelPendingSearch can remove the task from mainHandler; runSearch clears it when
     * it runs.
     */
    public MainThreadTask pendingSearch;
    public ProtocolException lastError;
    /**
     * When true, selection changes, refresh, search and the action button are all disabled.
     */
    public boolean readOnly;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BaseBundle bundle2 = this.getArguments();
        String str;
        if (bundle2 == null) {
            str = null;
        } else {
            // A missing arguments bundle leaves the group id null, which onStart reports as an
            // invalid page.
            str = bundle2.getString("popo.group-id");
        }
        this.groupId = str;
        // A non-null bundle means the fragment is being recreated, so the earlier selection is
        // rebuilt from it.
        if (bundle != null) {
            ArrayList<String> stringArrayList = bundle.getStringArrayList("popo.group-member-selected-ids");
            SelectionStore cacheStore = this.selection;
            LinkedHashMap linkedHashMap = (LinkedHashMap) cacheStore.selectedItems;
            // Both collections are cleared first. Only ids are re-added, so selectedItems stays
            // empty until items are selected again.
            linkedHashMap.clear();
            LinkedHashSet linkedHashSet = (LinkedHashSet) cacheStore.selectedIds;
            linkedHashSet.clear();
            if (stringArrayList != null) {
                linkedHashSet.addAll(stringArrayList);
            }
            ArrayList<String> stringArrayList2 = bundle.getStringArrayList("popo.group-invitation-users");
            ArrayList<String> stringArrayList3 = bundle.getStringArrayList("popo.group-invitation-requests");
            // Invitations are restored only when both lists exist and have equal length, pairing
            // entries by index. For example, users [a, b] and requests [r1, r2] give a→r1 and
            // b→r2; lists of sizes 2 and 3 restore nothing.
            if (stringArrayList2 != null && stringArrayList3 != null && stringArrayList2.size() == stringArrayList3.size()) {
                for (int i = 0; i < stringArrayList2.size(); i++) {
                    String userId = stringArrayList2.get(i);
                    this.invitations.put(userId, stringArrayList3.get(i));
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(2131558465, viewGroup, false);
    }

    @Override
    public final void onDestroy() {
        // Each open session is closed and its field set to null, so the fragment holds no session
        // after destruction.
        GroupProfileSession groupProfileSession = this.membersSource;
        if (groupProfileSession != null) {
            groupProfileSession.close();
        }
        MemberDirectory memberDirectory = this.invitesSource;
        if (memberDirectory != null) {
            memberDirectory.close();
        }
        MemberDirectory memberDirectory2 = this.requestsSource;
        if (memberDirectory2 != null) {
            memberDirectory2.close();
        }
        SearchSession searchSession = this.searchSource;
        if (searchSession != null) {
            searchSession.close();
        }
        this.membersSource = null;
        this.invitesSource = null;
        this.requestsSource = null;
        this.searchSource = null;
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Cancelling the pending task and bumping the serial makes any search still in flight
        // count as outdated once the views are gone.
        cancelPendingSearch();
        this.searchSerial++;
        SearchSession searchSession = this.searchSource;
        if (searchSession != null) {
            searchSession.resetSession();
        }
        TextView textView = this.searchInput;
        if (textView != null) {
            textView.removeTextChangedListener(this.textWatcher);
        }
        DirectoryPickerView pickerView2 = this.pickerView;
        if (pickerView2 != null) {
            // Both the view's adapter and the adapter field are cleared, so the picker keeps no
            // reference to the adapter built in onViewCreated.
            pickerView2.setAdapter(null);
            pickerView2.adapter = null;
        }
        DirectorySelectionSearchView directorySelectionSearchView = this.searchView;
        if (directorySelectionSearchView != null) {
            directorySelectionSearchView.setActions(null);
        }
        this.titleView = null;
        this.actionView = null;
        this.searchInput = null;
        this.searchView = null;
        this.pickerView = null;
        this.refreshLayout = null;
        StateView stateView = this.emptyHelper;
        if (stateView != null) {
            stateView.release();
        }
        this.emptyHelper = null;
        this.headerView = null;
        this.progressBar = null;
        this.statusText = null;
        this.suggestionContainer = null;
        // Every view reference is nulled before super, which makes refreshUi return early until
        // onViewCreated runs again.
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        SelectionStore cacheStore = this.selection;
        cacheStore.getClass();
        // Only selectedIds is saved, as a copy; the selected items themselves are not written to
        // the bundle.
        ArrayList arrayList = new ArrayList((LinkedHashSet) cacheStore.selectedIds);
        LinkedHashMap<String, String> linkedHashMap = this.invitations;
        bundle.putStringArrayList("popo.group-member-selected-ids", arrayList);
        // Keys and values come from the same LinkedHashMap, so their orders match. onCreate pairs
        // them back by index.
        bundle.putStringArrayList("popo.group-invitation-users", new ArrayList(linkedHashMap.keySet()));
        bundle.putStringArrayList("popo.group-invitation-requests", new ArrayList(linkedHashMap.values()));
    }

    @Override
    public final void onStart() {
        super.onStart();
        String str = this.groupId;
        // Without a group id no session is opened; an INVALID_ARGUMENT error is stored and shown
        // instead.
        if (str == null || str.isEmpty()) {
            this.lastError = new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Invalid group member page");
            refreshUi();
        } else {
            try {
                // Each session is opened only if still null, so a restart after onStop reuses the
                // sessions from the first start.
                if (this.membersSource == null) {
                    this.membersSource = ImFacade.openGroupInfo(this.groupId);
                }
                if (this.requestsSource == null) {
                    this.requestsSource = ImFacade.openGroupMembers(this.groupId);
                }
                if (this.invitesSource == null) {
                    this.invitesSource = ImFacade.openContacts();
                }
                if (this.searchSource == null) {
                    this.searchSource = ImFacade.openSearch();
                }
            } catch (ProtocolException protocolException) {
                // A failure stops the remaining opens, but sessions already opened are kept and
                // get listeners below.
                this.lastError = protocolException;
            }
            refreshUi();
        }
        // Listeners are attached only to sessions that exist; onStop removes the same three.
        GroupProfileSession groupProfileSession = this.membersSource;
        if (groupProfileSession != null) {
            groupProfileSession.addListener(this.membersListener);
        }
        MemberDirectory memberDirectory = this.invitesSource;
        if (memberDirectory != null) {
            memberDirectory.addListener(this.pageListener);
        }
        MemberDirectory memberDirectory2 = this.requestsSource;
        if (memberDirectory2 != null) {
            memberDirectory2.addListener(this.requestListener);
        }
    }

    @Override
    public final void onStop() {
        GroupProfileSession groupProfileSession = this.membersSource;
        if (groupProfileSession != null) {
            groupProfileSession.removeListener(this.membersListener);
        }
        MemberDirectory memberDirectory = this.invitesSource;
        if (memberDirectory != null) {
            memberDirectory.removeListener(this.pageListener);
        }
        MemberDirectory memberDirectory2 = this.requestsSource;
        if (memberDirectory2 != null) {
            memberDirectory2.removeListener(this.requestListener);
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        PageHeaderView pageHeaderView = (PageHeaderView) view.findViewById(2131362159);
        pageHeaderView.setBottomDividerVisible(false);
        this.titleView = pageHeaderView.getTitleView();
        this.actionView = pageHeaderView.getActionTextView();
        DirectorySelectionSearchView directorySelectionSearchView = (DirectorySelectionSearchView) view.findViewById(2131362116);
        this.searchView = directorySelectionSearchView;
        this.searchInput = directorySelectionSearchView.getSearchInput();
        this.pickerView = (DirectoryPickerView) view.findViewById(2131362161);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(2131362163);
        View findViewById = view.findViewById(2131362165);
        this.headerView = findViewById;
        // The state helper wraps the same header view that shows progress and status text.
        this.emptyHelper = new StateView(findViewById);
        this.progressBar = (ProgressBar) view.findViewById(2131362162);
        this.statusText = (TextView) view.findViewById(2131362166);
        this.suggestionContainer = (LinearLayout) view.findViewById(2131362160);
        this.titleView.setText(2131821084);
        this.searchInput.setHint(2131820909);
        ContactListAdapter contactListAdapter = new ContactListAdapter(2, this);
        this.pickerView.getClass();
        // The adapter is stored on the picker's field and also set on the view; onDestroyView
        // clears both.
        pickerView.setAdapter(pickerView.adapter = contactListAdapter);
        this.searchView.setActions(this);
        this.refreshLayout.setColorSchemeResources(2131099791);
        this.refreshLayout.setOnRefreshListener(new DelegatingCallback(this));
        this.actionView.setOnClickListener(new ActionClickListener8(this, 0));
        pageHeaderView.getBackButton().setContentDescription(getString(2131820985));
        pageHeaderView.getBackButton().setOnClickListener(new ActionClickListener8(this, 1));
        this.headerView.setOnClickListener(new ActionClickListener8(this, 2));
        // Queries are capped at 80 characters by MaxLengthFilter.
        this.searchInput.setFilters(new InputFilter[]{new MaxLengthFilter(80)});
        this.searchInput.addTextChangedListener(this.textWatcher);
        this.searchInput.setOnEditorActionListener(new EditorActionListener(7, this));
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
        // Builds the first screen state from whatever data already arrived before the views
        // existed.
        refreshUi();
    }

    public final void cancelPendingSearch() {
        MainThreadTask runnable = this.pendingSearch;
        // The field is cleared before removal, so a task already running sees no stale reference.
        this.pendingSearch = null;
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Returns the user ids from selectionPage's items in page order, or an empty set while that
     * page is null.
     */
    public final LinkedHashSet getSelectedUserIds() {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        DirectoryState directoryState = this.selectionPage;
        if (directoryState == null) {
            return linkedHashSet;
        }
        for (GroupMember user : (List<GroupMember>) directoryState.items) {
            linkedHashSet.add(user.user.userId);
        }
        return linkedHashSet;
    }

    public final void runSearch() {
        // Clears the field because this method is the pending task, or replaces it when called
        // directly.
        this.pendingSearch = null;
        String str = this.searchQuery;
        // An empty query ends searching without calling any session.
        if (str.isEmpty()) {
            this.searching = false;
            refreshUi();
        } else if (ViewUtils.isSearchable(this.pageState)) {
            this.searchResults = ViewUtils.filterMembers(this.pageState, str);
            this.searching = false;
            this.lastError = null;
            refreshUi();
        } else {
            SearchSession searchSession = this.searchSource;
            // Without a search session the search just stops; no error is recorded.
            if (searchSession == null) {
                this.searching = false;
                refreshUi();
                return;
            }
            // The new serial is stored before the call, and the SessionTask carries it with the
            // query string.
            long j = this.searchSerial + 1;
            this.searchSerial = j;
            try {
                searchSession.search(str, new SessionTask(this, j, str, 18));
            } catch (ProtocolException protocolException) {
                // A newer search has started meanwhile; its result wins.
                if (j == this.searchSerial) {
                    this.searching = false;
                    this.lastError = protocolException;
                    refreshUi();
                }
            }
        }
    }

    public final void onRefresh() {
        // In read-only mode a pull only stops the spinner.
        if (this.readOnly) {
            SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            return;
        }
        try {
            if (this.searchQuery.isEmpty()) {
                // With no query, a pull asks the contacts session for more; the spinner is later
                // set by refreshUi from pageState.loadingMore.
                MemberDirectory memberDirectory = this.invitesSource;
                if (memberDirectory != null) {
                    memberDirectory.loadMore();
                    return;
                }
                return;
            }
            // With a query, a pull reruns the search and stops the spinner at once.
            performSearch();
            SwipeRefreshLayout swipeRefreshLayout3 = this.refreshLayout;
            if (swipeRefreshLayout3 != null) {
                swipeRefreshLayout3.setRefreshing(false);
            }
        } catch (ProtocolException protocolException) {
            // Reached when loadMore throws; the error is stored and shown, and the spinner is
            // stopped.
            this.lastError = protocolException;
            SwipeRefreshLayout swipeRefreshLayout2 = this.refreshLayout;
            if (swipeRefreshLayout2 != null) {
                swipeRefreshLayout2.setRefreshing(false);
            }
            refreshUi();
        }
    }

    @Override
    public final void onSnapshot(ProfileSnapshot profileSnapshot) {
        if (!this.readOnly) {
            String str = profileSnapshot.userId;
            SelectionStore cacheStore = this.selection;
            // Read before toggle, so it tells whether the toggle removed this user (true) or added
            // them (false).
            boolean containsKey = ((LinkedHashMap) cacheStore.selectedItems).containsKey(str);
            // toggle receives the ids from selectionPage. The invitations map is updated only when
            // toggle returns true.
            if (cacheStore.toggle(profileSnapshot, getSelectedUserIds())) {
                LinkedHashMap linkedHashMap = this.invitations;
                String str2 = profileSnapshot.userId;
                if (containsKey) {
                    linkedHashMap.remove(str2);
                } else {
                    // Each newly selected user gets a fresh random UUID string; selecting the same
                    // user again later gives a new one.
                    linkedHashMap.put(str2, UUID.randomUUID().toString());
                }
                // When clearQuery returns true, refreshUi is not called here.
                if (!this.searchView.clearQuery()) {
                    refreshUi();
                }
            }
        }
    }

    public final void removeSelectedMembers() {
        // Drops from both selection collections and from invitations every user listed in
        // selectionPage.
        for (String str : (LinkedHashSet<String>) getSelectedUserIds()) {
            SelectionStore cacheStore = this.selection;
            ((LinkedHashMap) cacheStore.selectedItems).remove(str);
            ((LinkedHashSet) cacheStore.selectedIds).remove(str);
            this.invitations.remove(str);
        }
    }

    public final void refreshUi() {
        List list;
        ProtocolException protocolException;
        // true while results are still being loaded
        boolean z;
        // Does nothing while views are missing, as before onViewCreated or after onDestroyView.
        if (this.pickerView != null && this.actionView != null) {
            GroupState groupState = null;
            SessionSnapshot callSnapshot = this.pickerState;
            if (callSnapshot != null) {
                groupState = (GroupState) callSnapshot.payload;
            }
            // Sharing is allowed only when pickerState carries a GroupState whose canShareGroup is
            // set.
            boolean z2 = groupState != null && groupState.canShareGroup;
            DirectoryState directoryState = this.selectionPage;
            // Treats selectionPage as complete only when it exists and is not refreshing, not
            // fetching a token, has no more pages and has no error.
            boolean z3 = (directoryState == null || directoryState.refreshing || directoryState.fetchingToken || directoryState.hasMore || directoryState.error != null) ? false : true;
            // With a query, the list is the search results. It counts as loading while a search
            // runs or selectionPage is incomplete, and the error shown is lastError.
            if (!this.searchQuery.isEmpty()) {
                list = this.searchResults;
                if (list == null) {
                    list = Collections.emptyList();
                }
                boolean z4 = this.searching || !z3;
                z = z4;
                protocolException = this.lastError;
            } else {
                DirectoryState directoryState2 = this.pageState;
                if (directoryState2 != null) {
                    ArrayList B = ViewUtils.toDisplayItems(directoryState2.items);
                    DirectoryState directoryState3 = this.pageState;
                    // Without a query, the list counts as loading while the page refreshes or
                    // selectionPage is incomplete. The page's own error takes priority over
                    // selectionPage's.
                    boolean z5 = directoryState3.refreshing || !z3;
                    z = z5;
                    protocolException = directoryState3.error;
                    if (protocolException == null) {
                        DirectoryState directoryState4 = this.selectionPage;
                        protocolException = directoryState4 != null ? directoryState4.error : null;
                    }
                    // The pull spinner shows only when items are on screen and the page reports
                    // loadingMore.
                    this.refreshLayout.setRefreshing(!B.isEmpty() && this.pageState.loadingMore);
                    list = B;
                } else {
                    list = Collections.emptyList();
                    protocolException = this.lastError;
                    // No page yet: it counts as loading unless lastError is set, so a failed open
                    // shows the error instead of a spinner.
                    z = protocolException == null;
                }
            }
            LinkedHashSet selectedUserIds = getSelectedUserIds();
            // Passes the selected keys and the existing ids from selectionPage so the picker can
            // mark both.
            this.pickerView.setItems(list, true, this.selection.selectedKeys(), selectedUserIds);
            this.searchView.updateItems(this.selection.selectedValues());
            LinearLayout linearLayout = this.suggestionContainer;
            if (linearLayout != null && this.pageState != null) {
                // The suggestion row is active only with no query, sharing allowed, a complete
                // selectionPage, editing enabled and a locally searchable page.
                boolean z6 = this.searchQuery.isEmpty() && z2 && z3 && !this.readOnly && ViewUtils.isSearchable(this.pageState);
                DelegatingCallback delegatingCallback = new DelegatingCallback(this);
                ViewUtils.populateTagRow(linearLayout, this.pageState.initials, z6, delegatingCallback);
            } else if (linearLayout != null) {
                ViewUtils.populateTagRow(linearLayout, Collections.emptyList(), false, new DefaultCallbacks(2));
            }
            // With no picks the plain label is shown; otherwise the count is formatted in, so 3
            // picks show the string formatted with 3.
            this.actionView.setText(((LinkedHashMap) this.selection.selectedItems).isEmpty() ? getString(2131821085) : getString(2131821086, Integer.valueOf(((LinkedHashMap) this.selection.selectedItems).size())));
            // The action needs at least one pick, sharing allowed, a complete selectionPage and
            // editing enabled.
            this.actionView.setEnabled(!((LinkedHashMap) this.selection.selectedItems).isEmpty() && z2 && z3 && !this.readOnly);
            this.searchView.setInteractionEnabled(!this.readOnly && z2);
            this.refreshLayout.setEnabled(!this.readOnly && z2);
            // View.GONE (8) hides an empty picker and View.VISIBLE (0) shows one with items.
            this.pickerView.setVisibility(list.isEmpty() ? 8 : 0);
            // When the list is empty, the status is chosen in this order: read-only, sharing not
            // allowed, loading, error, empty.
            if (!list.isEmpty()) {
                this.emptyHelper.showContent();
            } else if (this.readOnly) {
                this.progressBar.setVisibility(0);
                this.statusText.setText(2131821089);
                this.headerView.setClickable(false);
                this.emptyHelper.hide();
            } else if (!z2 && groupState != null) {
                this.progressBar.setVisibility(8);
                this.statusText.setText(2131821081);
                this.headerView.setClickable(false);
                this.emptyHelper.hide();
            } else if (z) {
                this.progressBar.setVisibility(0);
                this.statusText.setText(2131821077);
                this.headerView.setClickable(false);
                // The full loading placeholder appears only with no query, no error and a page
                // that is missing or refreshing. The early return keeps it on screen; every other
                // case hides it.
                if (this.searchQuery.isEmpty() && protocolException == null) {
                    DirectoryState directoryState5 = this.pageState;
                    if (directoryState5 == null || directoryState5.refreshing) {
                        this.emptyHelper.showLoading();
                        return;
                    }
                }
                this.emptyHelper.hide();
            } else if (protocolException != null) {
                this.progressBar.setVisibility(8);
                this.statusText.setText(2131821120);
                // Only the error state makes the header clickable.
                this.headerView.setClickable(true);
                this.emptyHelper.hide();
            } else {
                this.progressBar.setVisibility(8);
                // An empty search and an empty page show different texts.
                this.statusText.setText(!this.searchQuery.isEmpty() ? 2131821122 : 2131820789);
                this.headerView.setClickable(false);
                this.emptyHelper.hide();
            }
        }
    }

    public final void performSearch() {
        // An empty query is ignored here; runSearch handles clearing the search.
        if (!this.searchQuery.isEmpty()) {
            cancelPendingSearch();
            // A locally searchable page gives results at once; otherwise searching is set so
            // refreshUi shows loading before the remote call.
            if (ViewUtils.isSearchable(this.pageState)) {
                this.searchResults = ViewUtils.filterMembers(this.pageState, this.searchQuery);
                this.searching = false;
                this.lastError = null;
                refreshUi();
                return;
            }
            this.searching = true;
            runSearch();
        }
    }

    public final void showToast(int i) {
        Context context = getContext();
        // getContext is null when the fragment is detached, and then no toast is shown.
        if (context != null) {
            Toast.makeText(context, i, 0).show();
        }
    }

    @Override
    public final void onItemSelected(ProfileSnapshot profileSnapshot) {
        // Removes one user from the selection and drops their invitation entry, unless the page is
        // read-only.
        if (!this.readOnly) {
            SelectionStore cacheStore = this.selection;
            cacheStore.getClass();
            String str = profileSnapshot.userId;
            ((LinkedHashMap) cacheStore.selectedItems).remove(str);
            ((LinkedHashSet) cacheStore.selectedIds).remove(str);
            this.invitations.remove(profileSnapshot.userId);
            refreshUi();
        }
    }
}
