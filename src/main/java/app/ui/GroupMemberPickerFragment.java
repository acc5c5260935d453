/*
 * Lets the user pick members of one group, either to hand a result back through the parent
 * fragment manager or to open a mute screen for a single member. newInstance packs a
 * SelectionState into arguments, and onCreate parses them back and rebuilds the shared
 * PickerSelection from saved state. onStart opens a MemberDirectory for groupId and registers
 * directoryListener on it. Each redraw passes the current DirectoryState through filterVisible and
 * toMemberItem into the DirectoryPickerView, along with the selected and disabled ids. Taps arrive
 * in onSnapshot, which finishes at once in single mode or toggles the selection, and notifyResult
 * ends the flow.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat.RefreshTask;
import app.chat2.GroupMember;
import app.chat2.Helpers;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MemberDirectory;
import app.chat2.MemberRole;
import app.chat2.DirectoryState;
import app.chat2.ProtocolException;
import app.chat2.UserProfile;

import com.melnobex.sdk.ui.DirectoryPickerView;
import com.melnobex.sdk.ui.DirectorySelectionSearchView;
import com.melnobex.sdk.ui.PageHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupMemberPickerFragment
        extends androidx.fragment.app.Fragment
        implements ProfileSnapshotListener, ItemCallback {
    private static final String KEY_GROUP_ID = "popo.group-member-picker.group-id";
    private static final String KEY_TITLE = "popo.group-member-picker.title";
    private static final String KEY_RESULT_KEY = "popo.group-member-picker.result-key";
    private static final String KEY_MODE = "popo.group-member-picker.mode";
    private static final String KEY_DETAIL = "popo.group-member-picker.detail";
    private static final String KEY_MAXIMUM_COUNT = "popo.group-member-picker.maximum-count";
    private static final String KEY_MULTIPLE = "popo.group-member-picker.multiple";
    private static final String KEY_INITIAL_ROLE = "popo.group-member-picker.initial-role";
    private static final String KEY_ALLOW_EVERYONE = "popo.group-member-picker.allow-everyone";
    private static final String KEY_SELECTED_IDS = "popo.group-member-picker.selected-ids";
    private static final String KEY_SELECTED_NAMES = "popo.group-member-picker.selected-names";
    private static final String KEY_SELECTED_AVATARS = "popo.group-member-picker.selected-avatars";
    private static final String KEY_ADDED_IDS = "popo.group-member-picker.added-ids";
    private static final String KEY_REMOVED_IDS = "popo.group-member-picker.removed-ids";
    private static final String KEY_REMOVED_NAMES = "popo.group-member-picker.removed-names";
    private static final String KEY_REMOVED_AVATARS = "popo.group-member-picker.removed-avatars";
    private static final String KEY_EXCLUDED_IDS = "popo.group-member-picker.excluded-ids";
    private static final String KEY_HIDDEN_ROLES = "popo.group-member-picker.hidden-roles";
    private static final String KEY_DISABLED_ROLES = "popo.group-member-picker.disabled-roles";
    private static final String KEY_DESTINATION = "popo.group-member-picker.destination";
    private static final String DEFAULT_RESULT_KEY = "popo.group-member-picker-result";

    /**
     * Main-thread handler that holds both the delayed search task and the repeating
     * selectionNotifyTask, so onStop can cancel both in one place.
     */
    public final Handler searchHandler = new Handler(Looper.getMainLooper());
    public final RefreshTask selectionNotifyTask = new RefreshTask(18, this);

    /**
     * Selection shared by taps, saved state and the action button; its selected, initial and
     * changes maps are read directly throughout this class.
     */
    public final PickerSelection selection = new PickerSelection();
    public final CallbackDispatcher directoryListener = new CallbackDispatcher(0, this);
    /**
     * Filled once from the arguments in onCreate; filterVisible drops members whose user id is in
     * this set.
     */
    public final HashSet<String> excludedIds = new HashSet<>();
    public final HashSet<MemberRole> hiddenRoles = new HashSet<>();
    public final HashSet<MemberRole> disabledRoles = new HashSet<>();
    /**
     * Member records keyed by user id, used to look up a tapped item's role and mute end time;
     * entries with a disabled role block taps and are passed to the picker as disabled.
     */
    public final LinkedHashMap<String, GroupMember> recordsById = new LinkedHashMap<>();

    public PageHeaderView header;
    public TextView actionText;
    public StateView loadingView;
    public DirectorySelectionSearchView searchView;
    public EditText searchInput;
    public DirectoryPickerView picker;
    public View doneView;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView emptyText;

    /**
     * Open directory for groupId; it stays open across onStop and is closed only in onDestroy.
     */
    public MemberDirectory memberQuery;
    /**
     * Latest directory state; it is cleared with the views, and loadMore reads its errorOperation.
     */
    public DirectoryState memberList;
    public MainThreadTask pendingSearch;

    public String groupId;
    public String title;
    /**
     * Trimmed search text; while it is non-empty the "everyone" entry is hidden, and loadMembers
     * applies it to a newly opened directory.
     */
    public String searchText = "";
    public String resultKey = DEFAULT_RESULT_KEY;
    /**
     * Integer codes: mode 1 single, 2 multiple, 3 single with a multiple action; detail 1 none, 2
     * role, 3 mute status; destination 1 result, 2 member mute.
     */
    public int mode = 1;
    public int detail = 1;
    public int destination = 1;
    /**
     * When set, the action count shows edits relative to the initial selection rather than the
     * total selected, and the "everyone" entry is hidden.
     */
    public MemberRole initialRole;

    public boolean multiple;
    /**
     * Stays at least 1 once the arguments are parsed; it is passed to PickerSelection.toggle and
     * shown in the limit message.
     */
    public int maximumCount = Integer.MAX_VALUE;
    public boolean allowEveryone;
    /**
     * Set when the mute screen is opened so that a second tap cannot open another; onStart resets
     * it when the picker becomes visible again.
     */
    public boolean muteInFlight;
    public final EditTextWatcher searchWatcher = new EditTextWatcher(4, this);
    public final RecyclerScrollListener scrollListener = new RecyclerScrollListener(0, this);

    /**
     * Stores each setting as a string or list in the arguments so onCreate can parse it back;
     * codes 1 to 3 for mode and detail and 1 to 2 for destination are turned into names, and
     * onCreate reads those names back.
     */
    public static GroupMemberPickerFragment newInstance(String groupId, String title, String resultKey, SelectionState selectionState) {
        GroupMemberPickerFragment fragment = new GroupMemberPickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_GROUP_ID, groupId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_RESULT_KEY, resultKey);
        String str;
        switch (selectionState.mode) {
            case 1:
                str = "SINGLE";
                break;
            case 2:
                str = "MULTIPLE";
                break;
            case 3:
                str = "SINGLE_WITH_MULTIPLE_ACTION";
                break;
            default:
                throw null;
        }
        args.putString(KEY_MODE, str);
        String str1;
        switch (selectionState.detail) {
            case 1:
                str1 = "NONE";
                break;
            case 2:
                str1 = "ROLE";
                break;
            case 3:
                str1 = "MUTE_STATUS";
                break;
            default:
                throw null;
        }
        args.putString(KEY_DETAIL, str1);
        if (selectionState.initialRole != null) {
            args.putString(KEY_INITIAL_ROLE, selectionState.initialRole.name());
        }
        args.putBoolean(KEY_ALLOW_EVERYONE, selectionState.allowEveryone);
        // The excluded ids are copied into a new ArrayList because the Bundle stores an ArrayList
        // of strings.
        args.putStringArrayList(KEY_EXCLUDED_IDS, new ArrayList<>(selectionState.excludedIds));
        ArrayList<String> hiddenRoleNames = new ArrayList<>();
        // hiddenRoles and disabledRoles hold MemberRole values, stored by name.
        for (MemberRole role : (HashSet<MemberRole>) selectionState.hiddenRoles) {
            hiddenRoleNames.add(role.name());
        }
        args.putStringArrayList(KEY_HIDDEN_ROLES, hiddenRoleNames);
        ArrayList<String> disabledRoleNames = new ArrayList<>();
        for (MemberRole role : (HashSet<MemberRole>) selectionState.disabledRoles) {
            disabledRoleNames.add(role.name());
        }
        args.putStringArrayList(KEY_DISABLED_ROLES, disabledRoleNames);
        args.putInt(KEY_MAXIMUM_COUNT, selectionState.maxCount);
        String str2;
        // selectionState.destination: 1 maps to RESULT and 2 to MEMBER_MUTE.
        switch (selectionState.destination) {
            case 1:
                str2 = "RESULT";
                break;
            case 2:
                str2 = "MEMBER_MUTE";
                break;
            default:
                throw null;
        }
        args.putString(KEY_DESTINATION, str2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Each value falls back to a default when there are no arguments, so the fragment can
        // still be built without newInstance.
        groupId = args == null ? null : args.getString(KEY_GROUP_ID);
        title = args == null ? null : args.getString(KEY_TITLE);
        resultKey = args == null ? DEFAULT_RESULT_KEY : args.getString(KEY_RESULT_KEY, DEFAULT_RESULT_KEY);
        allowEveryone = args != null && args.getBoolean(KEY_ALLOW_EVERYONE);
        // Clamps the limit to at least 1: a stored 0 or -5 becomes 1, while a missing key keeps
        // Integer.MAX_VALUE.
        maximumCount = args == null ? Integer.MAX_VALUE : Math.max(1, args.getInt(KEY_MAXIMUM_COUNT, Integer.MAX_VALUE));
        if (args != null) {
            // An unknown mode or detail name makes the Helpers parser throw
            // IllegalArgumentException, and the code then falls back to 1.
            try {
                String str = args.getString(KEY_MODE);
                mode = str == null ? 1 : Helpers.modeFromName(str);
            } catch (IllegalArgumentException e) {
                mode = 1;
            }
            try {
                String str = args.getString(KEY_DETAIL);
                detail = str == null ? 1 : Helpers.detailFromName(str);
            } catch (IllegalArgumentException e) {
                detail = 1;
            }
            try {
                String str = args.getString(KEY_DESTINATION);
                // 1 = RESULT, 2 = MEMBER_MUTE
                int value;
                if (str != null) {
                    if (str == null) {
                        throw new NullPointerException("Name is null");
                    }
                    if (!str.equals("RESULT")) {
                        if (!str.equals("MEMBER_MUTE")) {
                            throw new IllegalArgumentException("No enum constant com.melnobex.sdk.ui.GroupMemberPickerFragment.Destination."
                                    .concat(str));
                        }
                        value = 2;
                    } else {
                        value = 1;
                    }
                } else {
                    value = 1;
                }
                destination = value;
            } catch (IllegalArgumentException e) {
                destination = 1;
            }
            // An unknown role name gives a null initialRole instead of failing.
            MemberRole memberRole;
            String str = args.getString(KEY_INITIAL_ROLE);
            if (str != null) {
                try {
                    memberRole = MemberRole.valueOf(str);
                } catch (IllegalArgumentException e) {
                    memberRole = null;
                }
            } else {
                memberRole = null;
            }
            initialRole = memberRole;
            List<String> list = args.getStringArrayList(KEY_EXCLUDED_IDS);
            if (list != null) {
                excludedIds.addAll(list);
            }
            // Null or unknown role names are skipped, so a bad entry removes only itself from the
            // hidden or disabled set.
            list = args.getStringArrayList(KEY_HIDDEN_ROLES);
            if (list != null) {
                for (String roleName : list) {
                    MemberRole role;
                    if (roleName == null) {
                        role = null;
                    } else {
                        try {
                            role = MemberRole.valueOf(roleName);
                        } catch (IllegalArgumentException e) {
                            role = null;
                        }
                    }
                    if (role != null) {
                        hiddenRoles.add(role);
                    }
                }
            }
            list = args.getStringArrayList(KEY_DISABLED_ROLES);
            if (list != null) {
                for (String roleName : list) {
                    MemberRole memberRole2;
                    if (roleName == null) {
                        memberRole2 = null;
                    } else {
                        try {
                            memberRole2 = MemberRole.valueOf(roleName);
                        } catch (IllegalArgumentException e) {
                            memberRole2 = null;
                        }
                    }
                    if (memberRole2 != null) {
                        disabledRoles.add(memberRole2);
                    }
                }
            }
        }
        // Multiple selection follows the mode at first; a value saved before recreation takes
        // precedence over it.
        multiple = mode == 2;
        if (savedInstanceState != null) {
            multiple = savedInstanceState.getBoolean(KEY_MULTIPLE, multiple);
            PickerSelection selectionHandler;
            Iterator iterator;
            // Selected and removed members come back as parallel id, name and avatar lists; if any
            // list is missing or the lengths differ, that group becomes empty.
            List<ProfileSnapshot> selectedItems = readMembers(savedInstanceState, KEY_SELECTED_IDS, KEY_SELECTED_NAMES, KEY_SELECTED_AVATARS);
            List<ProfileSnapshot> removedItems = readMembers(savedInstanceState, KEY_REMOVED_IDS, KEY_REMOVED_NAMES, KEY_REMOVED_AVATARS);
            ArrayList<String> list = savedInstanceState.getStringArrayList(KEY_ADDED_IDS);
            // Ids the user added during the session; they separate newly added members from
            // members that were selected from the start.
            Set addedIds = list == null ? Collections.emptySet() : new HashSet(list);
            selectionHandler = selection;
            // The selection is cleared first so that restored entries replace what was there
            // rather than merge with it.
            selectionHandler.clear();
            iterator = selectedItems.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    ProfileSnapshot item = (ProfileSnapshot) iterator.next();
                    selectionHandler.remember(item);
                    String id2 = item.userId;
                    // For a selected member, initial is true unless it was added, and only added
                    // members get a true change; for example, restored selected ids A and B with
                    // added id B give initial {A: true, B: false} and changes {B: true}.
                    boolean contains = addedIds.contains(id2);
                    ((LinkedHashMap) selectionHandler.initial).put(id2, !contains);
                    ((LinkedHashMap) selectionHandler.selected).put(id2, item);
                    if (contains) {
                        ((LinkedHashMap) selectionHandler.changes).put(id2, true);
                    }
                } else {
                    iterator = removedItems.iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            // A removed member was initially selected but is no longer selected,
                            // so it gets initial true and change false and stays out of selected.
                            ProfileSnapshot item = (ProfileSnapshot) iterator.next();
                            selectionHandler.remember(item);
                            String id = item.userId;
                            ((LinkedHashMap) selectionHandler.initial).put(id, true);
                            ((LinkedHashMap) selectionHandler.changes).put(id, false);
                        } else {
                            break;
                        }
                    }
                    // This return ends onCreate once both restore loops have finished.
                    return;
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558470, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Pads the root view for window insets before any child view is looked up.
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 2131099764, false);
        header = view.findViewById(2131362218);
        String trim = title;
        // Falls back to a string resource when the title is null or empty.
        header.setTitle(trim != null && !trim.isEmpty() ? title : getString(2131821112));
        header.setBottomDividerVisible(false);
        header.getBackButton().setOnClickListener(new HostClickListener(this, 0));
        actionText = header.getActionTextView();
        actionText.setOnClickListener(new HostClickListener(this, 1));
        searchView = view.findViewById(2131362221);
        searchView.setActions(this);
        searchInput = searchView.getSearchInput();
        searchInput.setHint(2131821123);
        picker = view.findViewById(2131362219);
        picker.addOnScrollListener(scrollListener);
        doneView = view.findViewById(2131362222);
        loadingView = new StateView(doneView);
        progressBar = view.findViewById(2131362220);
        statusText = view.findViewById(2131362223);
        emptyText = view.findViewById(2131362217);
        doneView.setOnClickListener(new HostClickListener(this, 2));
        emptyText.setOnClickListener(new HostClickListener(this, 3));
        EditText editText = searchInput;
        InputFilter[] inputFilterArr = new InputFilter[1];
        // Caps what can be typed in the search box at 80 characters.
        inputFilterArr[0] = new MaxLengthFilter(80);
        editText.setFilters(inputFilterArr);
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(new EditorActionListener(1, this));
        // Reads any text already in the input, such as text restored after recreation, so the
        // first redraw and loadMembers use the same query.
        searchText = searchInput.getText().toString().trim();
        // Builds the adapter and first item list before the loading state is shown; the picker
        // stays hidden until something else changes its visibility.
        refreshPicker();
        picker.setVisibility(8);
        progressBar.setVisibility(0);
        statusText.setText(2131821121);
        loadingView.showLoading();
        emptyText.setVisibility(8);
    }

    @Override
    public final void onDestroyView() {
        // Cancels the delayed search before the views go, and detaches every listener and adapter
        // so the destroyed views hold no references back to this fragment.
        cancelPendingSearch();
        EditText editText = searchInput;
        if (editText != null) {
            editText.removeTextChangedListener(searchWatcher);
        }
        if (searchView != null) {
            searchView.setActions(null);
        }
        if (picker != null) {
            picker.removeOnScrollListener(scrollListener);
            picker.setAdapter(null);
            picker.adapter = null;
        }
        if (loadingView != null) {
            loadingView.release();
        }
        actionText = null;
        header = null;
        searchView = null;
        searchInput = null;
        picker = null;
        doneView = null;
        loadingView = null;
        progressBar = null;
        statusText = null;
        emptyText = null;
        // The directory state is dropped with the views, while memberQuery stays open.
        memberList = null;
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        // The field is nulled before close so that nothing reaches a directory that is closing.
        MemberDirectory temp = memberQuery;
        memberQuery = null;
        if (temp != null) {
            temp.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The selection is written as parallel lists that readMembers in onCreate reads back:
        // selected members in full, removed members in full, and added members by id only, since
        // they are already among the selected ones.
        outState.putBoolean(KEY_MULTIPLE, multiple);
        ArrayList<String> selectedIds = new ArrayList();
        ArrayList<String> selectedNames = new ArrayList();
        ArrayList<String> selectedAvatars = new ArrayList();
        PickerSelection click = selection;
        // Iterates over a copy of the selected values in insertion order, so the restored order
        // matches.
        for (ProfileSnapshot item : (List<ProfileSnapshot>) Collections.unmodifiableList(new ArrayList(((LinkedHashMap) click.selected).values()))) {
            selectedIds.add(item.userId);
            selectedNames.add(item.nickname);
            selectedAvatars.add(item.avatarUrl);
        }
        outState.putStringArrayList(KEY_SELECTED_IDS, selectedIds);
        outState.putStringArrayList(KEY_SELECTED_NAMES, selectedNames);
        outState.putStringArrayList(KEY_SELECTED_AVATARS, selectedAvatars);
        ArrayList<String> removedIds = new ArrayList();
        ArrayList<String> removedNames = new ArrayList();
        ArrayList<String> removedAvatars = new ArrayList();
        for (ProfileSnapshot item2 : (List<ProfileSnapshot>) selection.itemsWithChange(false)) {
            removedIds.add(item2.userId);
            removedNames.add(item2.nickname);
            removedAvatars.add(item2.avatarUrl);
        }
        outState.putStringArrayList(KEY_REMOVED_IDS, removedIds);
        outState.putStringArrayList(KEY_REMOVED_NAMES, removedNames);
        outState.putStringArrayList(KEY_REMOVED_AVATARS, removedAvatars);
        List<ProfileSnapshot> addedItemList = selection.itemsWithChange(true);
        ArrayList<String> addedIds = new ArrayList();
        for (ProfileSnapshot item3 : addedItemList) {
            addedIds.add(item3.userId);
        }
        outState.putStringArrayList(KEY_ADDED_IDS, addedIds);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Returning from the mute screen resets this flag so that a member can be opened again.
        muteInFlight = false;
        // The first start opens the directory; a later start after onStop only re-attaches the
        // listener to the directory that is still open.
        MemberDirectory query = memberQuery;
        if (query == null) {
            loadMembers();
        } else {
            query.addListener(directoryListener);
        }
        // Mute status depends on the current time, so it is refreshed while visible
        if (detail == 3) {
            searchHandler.post(selectionNotifyTask);
        }
    }

    @Override
    public final void onStop() {
        // Stops the delayed search and the periodic refresh and detaches the listener while
        // hidden; the directory itself stays open.
        cancelPendingSearch();
        searchHandler.removeCallbacks(selectionNotifyTask);
        MemberDirectory query = memberQuery;
        if (query != null) {
            query.removeListener(directoryListener);
        }
        super.onStop();
    }

    public final void cancelPendingSearch() {
        // Drops the reference even when no task was posted, so runSearch and this method agree
        // that nothing is pending.
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
        }
        pendingSearch = null;
    }

    public final void loadMembers() {
        // Without a group id there is nothing to open, so the error state is shown at once.
        if (groupId == null || groupId.isEmpty()) {
            showLoadError();
            return;
        }
        try {
            memberQuery = ImFacade.openGroupMembers(groupId);
            memberQuery.addListener(directoryListener);
            // A query typed before the directory was opened is applied straight away.
            if (!searchText.isEmpty()) {
                memberQuery.setSearchQuery(searchText);
            }
        } catch (ProtocolException e) {
            showLoadError();
        }
    }

    public final void loadMore() {
        // With no open directory, for example after a failed first load, this falls back to a full
        // load.
        MemberDirectory query = memberQuery;
        if (query == null) {
            loadMembers();
            return;
        }
        try {
            // When the last state reports errorOperation 3, fetchNextToken is called instead of
            // loadMore; any ProtocolException ends in a short toast.
            if (memberList != null && memberList.errorOperation == 3) {
                query.fetchNextToken();
            } else {
                query.loadMore();
            }
        } catch (ProtocolException e) {
            Toast.makeText(requireContext(), 2131821120, 0).show();
        }
    }

    public final void runSearch() {
        // Clears the reference first because the task is running now and must no longer count as
        // pending; with no open directory the text waits for loadMembers.
        pendingSearch = null;
        MemberDirectory query = memberQuery;
        if (query == null) {
            return;
        }
        try {
            query.setSearchQuery(searchText);
        } catch (ProtocolException e) {
            Toast.makeText(requireContext(), 2131821120, 0).show();
        }
    }

    public final void showLoadError() {
        // Once the views are destroyed there is nothing to update, so the method returns.
        if (doneView == null) {
            return;
        }
        picker.setVisibility(8);
        progressBar.setVisibility(8);
        statusText.setText(2131821120);
        // Makes the status area clickable in the error state; its click is handled by the listener
        // set in onViewCreated.
        doneView.setClickable(true);
        loadingView.showError();
    }

    public final void refreshPicker() {
        if (header == null) {
            return;
        }
        // The selected-people strip in the search view is shown only in multiple mode.
        searchView.setSelectedPeopleVisible(multiple);
        // Sets a new adapter each time, of type 2 in multiple mode and 1 in single mode, then
        // redraws the action button and the items.
        picker.setAdapter(picker.adapter = new ContactListAdapter(multiple ? 2 : 1, this));
        updateActionButton();
        updatePickerItems();
    }

    public final void updatePickerItems() {
        DirectoryPickerView directoryPickerView2;
        boolean everyoneVisible;
        Set<String> disabledIds;
        if (picker == null) {
            return;
        }
        ArrayList<ProfileSnapshot> profileSnapshots = new ArrayList();
        if (memberList != null) {
            for (GroupMember memberRecord : filterVisible(memberList)) {
                profileSnapshots.add(toMemberItem(memberRecord));
            }
        }
        // The whole-group entry is added only if allowed, with no initial role and an empty
        // search, and always at index 0 with the id "\0everyone", which notifyResult recognises.
        everyoneVisible = allowEveryone && initialRole == null && searchText.isEmpty();
        if (everyoneVisible) {
            // Entry that stands for the whole group
            profileSnapshots.add(0, new ProfileSnapshot("\0everyone", getString(2131821152), "", null, null));
        }
        // Selected ids are passed only in multiple mode, so single mode never shows check marks.
        final Set selectedIds = multiple
                ? Collections.unmodifiableSet(new LinkedHashSet<>(((LinkedHashMap) selection.selected).keySet()))
                : Collections.<String>emptySet();
        // Ids are disabled by the role stored in recordsById, not by the list being shown, so this
        // set can also contain ids that are not on screen.
        disabledIds = new HashSet<String>();
        for (Map.Entry<String, GroupMember> record2 : recordsById.entrySet()) {
            if (disabledRoles.contains(record2.getValue().role)) {
                disabledIds.add(record2.getKey());
            }
        }
        DirectoryPickerView directoryPickerView = picker;
        directoryPickerView2 = directoryPickerView;
        directoryPickerView2.setItems(profileSnapshots, false, selectedIds, disabledIds);
    }

    public final ArrayList<GroupMember> filterVisible(DirectoryState listState) {
        ArrayList<GroupMember> members = new ArrayList();
        for (GroupMember memberRecord : (List<GroupMember>) listState.items) {
            // Excluded ids and hidden roles are removed here and keep the directory order;
            // disabled roles stay visible and are only marked.
            if (excludedIds.contains(memberRecord.user.userId)) {
                continue;
            }
            if (hiddenRoles.contains(memberRecord.role)) {
                continue;
            }
            members.add(memberRecord);
        }
        return members;
    }

    public final ProfileSnapshot toMemberItem(GroupMember item) {
        UserProfile user = item.user;
        String id = user.userId;
        String avatarUrl = user.avatar;
        String meta = null;
        // Detail 1 adds no meta text; detail 2 adds only the role label; detail 3 adds the role
        // label and the mute text.
        if (detail != 1) {
            if (item.role == MemberRole.OWNER) {
                meta = getString(2131821107);
            } else if (item.role == MemberRole.ADMIN) {
                meta = getString(2131821079);
            }
            // Mute text depends on the current time, which is why the list is refreshed on a timer
            // while detail is 3.
            if (detail != 2) {
                String muteText;
                // Rounds the remaining mute time up to whole minutes: 90,000 ms left gives (90000
                // + 59999) / 60000 = 2, and 1 ms left gives 1.
                long now = System.currentTimeMillis();
                if (item.sendForbiddenUntil - now > 0L) {
                    // Remaining mute time, rounded up to whole minutes
                    muteText = getString(2131821103, Math.max(1L, (item.sendForbiddenUntil - now + 59999L) / 60000L));
                } else if (disabledRoles.contains(item.role)) {
                    muteText = getString(2131821102);
                } else {
                    muteText = getString(2131821101);
                }
                // Joins the role label and the mute text with a middle dot, for example "Owner · 5
                // min"; without a role label only the mute text is used.
                meta = meta == null ? muteText : meta + " \u00b7 " + muteText;
            }
        }
        // The id comes from the user profile, while the name comes from the member record's
        // display name.
        return new ProfileSnapshot(id, item.displayName, avatarUrl, null, meta);
    }

    @Override
    public final void onItemSelected(ProfileSnapshot item) {
        PickerSelection handler = selection;
        // Acts only on an item that is already selected, passing Integer.MAX_VALUE so that the
        // count limit plays no part; it then redraws in any case.
        if (((LinkedHashMap) handler.selected).containsKey(item.userId)) {
            handler.toggle(item, Integer.MAX_VALUE);
        }
        updateActionButton();
        updatePickerItems();
    }

    public final void updateActionButton() {
        if (actionText == null) {
            return;
        }
        if (multiple) {
            // Without an initial role the count is how many are selected; with one it is how many
            // changes were made, for example 3 selected with 1 added gives a count of 1.
            int size = initialRole == null ? ((LinkedHashMap) selection.selected).size() : ((LinkedHashMap) selection.changes).size();
            boolean enabled = initialRole == null ? !((LinkedHashMap) selection.selected).isEmpty() : !((LinkedHashMap) selection.changes).isEmpty();
            header.setActionStyle(1);
            actionText.setText(size == 0 ? getString(2131821108) : getString(2131821109, size));
            actionText.setVisibility(0);
            actionText.setEnabled(enabled);
            PickerSelection handler = selection;
            // The search view gets a read-only copy of the selected items to show in its strip.
            List items = new ArrayList(((LinkedHashMap) handler.selected).values());
            List readOnlyItems = Collections.unmodifiableList(items);
            searchView.updateItems(readOnlyItems);
            return;
        }
        // Single mode with a multiple action shows an always-enabled action in style 0; plain
        // single mode clears the action text.
        if (mode == 3) {
            header.setActionStyle(0);
            actionText.setText(2131821111);
            actionText.setVisibility(0);
            actionText.setEnabled(true);
            return;
        }
        header.setActionText(null);
    }

    @Override
    public final void onSnapshot(ProfileSnapshot item) {
        // Taps on members whose stored role is disabled are ignored.
        GroupMember member = recordsById.get(item.userId);
        if (member != null && disabledRoles.contains(member.role)) {
            return;
        }

        // Single mode finishes on the first tap, with the tapped item as the only selected item
        // and nothing removed.
        if (!multiple) {
            notifyResult(Collections.singletonList(item), Collections.emptyList());
            return;
        }

        PickerSelection handler = selection;
        // A false result from toggle is reported as reaching maximumCount, and the list is left as
        // it was.
        if (!handler.toggle(item, maximumCount)) {
            Toast.makeText(requireContext(), getString(2131821110, maximumCount), 0).show();
            return;
        }

        updateActionButton();
        updatePickerItems();
        // The search query is cleared after each successful toggle.
        searchView.clearQuery();
    }

    public final void notifyResult(List<ProfileSnapshot> selectedItems, List<ProfileSnapshot> removedItems) {
        // The mute destination needs exactly one selected item with a known record and a container
        // id to replace into; otherwise nothing happens.
        if (destination == 2) {
            if (muteInFlight || selectedItems.size() != 1) {
                return;
            }
            GroupMember member = recordsById.get(selectedItems.get(0).userId);
            if (member == null || getId() == 0 || getId() == -1) {
                return;
            }
            // Set before the fragment is replaced, so a second call made before onStart runs again
            // is ignored.
            muteInFlight = true;
            ViewUtils.replaceFragment(getParentFragmentManager(), getId(), GroupMuteFragment.newInstance(groupId, member.user.userId, member.role, member.sendForbiddenUntil), "popo-group-member-mute", false);
            return;
        }
        Bundle result = new Bundle();
        // The everyone flag is true only when the sentinel is the sole item; the sentinel itself
        // never enters the lists.
        boolean everyone = selectedItems.size() == 1 && "\0everyone".equals(selectedItems.get(0).userId);
        ArrayList<String> ids = new ArrayList();
        ArrayList<String> names = new ArrayList();
        ArrayList<String> avatars = new ArrayList();
        ArrayList<String> roles = new ArrayList();
        // Sized for every item, then trimmed to the count actually written: 3 items that include
        // the sentinel give index 2 and an array of length 2.
        long[] muteUntils = new long[everyone ? 0 : selectedItems.size()];
        int index = 0;
        for (ProfileSnapshot item2 : selectedItems) {
            if ("\0everyone".equals(item2.userId)) {
                continue;
            }
            ids.add(item2.userId);
            names.add(item2.nickname);
            avatars.add(item2.avatarUrl);
            GroupMember member = recordsById.get(item2.userId);
            // A member without a stored record gets an empty role and a mute time of 0, so all the
            // parallel lists keep the same length.
            roles.add(member == null ? "" : member.role.name());
            muteUntils[index++] = member == null ? 0L : member.sendForbiddenUntil;
        }
        result.putBoolean("everyone", everyone);
        result.putStringArrayList("user-ids", ids);
        result.putStringArrayList("display-names", names);
        result.putStringArrayList("avatars", avatars);
        result.putStringArrayList("roles", roles);
        result.putLongArray("mute-untils", java.util.Arrays.copyOf(muteUntils, index));
        ArrayList<String> removedIds = new ArrayList();
        for (ProfileSnapshot item3 : removedItems) {
            removedIds.add(item3.userId);
        }
        result.putStringArrayList("removed-user-ids", removedIds);
        // The result is posted under resultKey on the parent fragment manager, and the picker then
        // closes itself through the back dispatcher.
        getParentFragmentManager().setFragmentResult(resultKey, result);
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    public static List<ProfileSnapshot> readMembers(Bundle args, String idKey, String nameKey, String avatarKey) {
        ArrayList<String> ids = args.getStringArrayList(idKey);
        ArrayList<String> names = args.getStringArrayList(nameKey);
        ArrayList<String> avatars = args.getStringArrayList(avatarKey);
        // All three lists must exist and have equal length; for example, 2 ids with 1 name give an
        // empty list, so a partly saved selection is dropped rather than misaligned.
        if (ids == null || names == null || avatars == null || ids.size() != names.size() || ids.size() != avatars.size()) {
            return Collections.emptyList();
        }
        ArrayList<ProfileSnapshot> items = new ArrayList();
        for (int index = 0; index < ids.size(); index++) {
            items.add(new ProfileSnapshot(ids.get(index), names.get(index), avatars.get(index), null, null));
        }
        return items;
    }
}
