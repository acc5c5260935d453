/*
 * Runs a search screen. The typed query, capped at 80 characters, is sent to a SearchSession, and
 * either its results or the recent-query list fill a SearchResultAdapter; otherwise a state layout
 * shows progress, an error or a hint. The session and recent store are opened in onStart and
 * closed or dropped in onDestroy, while view references live from onViewCreated to onDestroyView,
 * so updateViews and updateHint return early once the views are gone. searchSeq numbers each
 * search so that a failure from an older request is ignored. Results cached in the session are
 * reused when their query equals the trimmed input.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PageHeaderView;
import com.melnobex.sdk.ui.TextInputClearButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.chat2.ErrorCode;
import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.ResultHandler;
import app.chat2.SearchResults;
import app.chat2.SearchSession;

public final class SearchFragment extends Fragment {
  private static final int MAX_QUERY_LENGTH = 80;

  public SearchSession session;
  public FriendRequestCenter store;
  public RecentItemStore recents;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public EditText queryInput;
  public TextInputClearButton clearButton;
  public View clearTarget;
  public TextView hintText;
  public ProgressBar hintProgress;
  public RecyclerView resultsList;
  public SearchResultAdapter resultsAdapter;
  public View emptyView;
  public ProgressBar loadingProgress;
  public TextView statusText;
  /**
   * Holds the delayed search task, kept so cancelPendingSearch can remove it from mainHandler.
   */
  public DelayedKeyboardTask pendingSearch;
  public SearchResults results;
  public ProtocolException error;
  public boolean searching;
  public boolean suggestionsLoading;
  public boolean avatarsLoading;
  public boolean pendingReset;
  public boolean inputIdle;
  public List recentNames = Collections.emptyList();
  public long searchSeq;
  public long requestSeq;
  /**
   * Holds the query text, which outlives the view and is restored into the input in onViewCreated.
   */
  public String queryText = "";

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search, container, false);
  }

  @Override
  public final void onDestroy() {
    // Fields are cleared before closing, so nothing reached through them afterwards finds a closed
    // session or store.
    SearchSession oldSession = session;
    session = null;
    FriendRequestCenter oldStore = store;
    store = null;
    recents = null;
    recentNames = Collections.emptyList();
    if (oldSession != null) oldSession.close();
    if (oldStore != null) oldStore.close();
    super.onDestroy();
  }

  @Override
  public final void onDestroyView() {
    // Bumping both counters gives every request started before this point an outdated number.
    cancelPendingSearch();
    searchSeq++;
    requestSeq++;
    searching = false;
    avatarsLoading = false;
    suggestionsLoading = false;
    // The watcher is a field that outlives the view, so it is detached from the old input here.
    if (queryInput != null) queryInput.removeTextChangedListener(queryWatcher);
    if (resultsList != null) resultsList.setAdapter(null);
    queryInput = null;
    clearButton = null;
    clearTarget = null;
    hintText = null;
    hintProgress = null;
    resultsList = null;
    resultsAdapter = null;
    emptyView = null;
    loadingProgress = null;
    statusText = null;
    super.onDestroyView();
  }

  @Override
  public final void onStart() {
    super.onStart();
    // The session opens once per fragment instance; on failure the exception is kept in error for
    // updateViews to report, and session stays null, so the steps below that need it are skipped.
    if (session == null) {
      try {
        session = ImFacade.openSearch();
        recents = new RecentItemStore(requireContext(), session.cacheScopeKey, 1);
        recentNames = recents.load();
      } catch (ProtocolException exception) {
        error = exception;
        searching = false;
      }
    }
    restoreCachedResults();
    if (session != null) {
      session.addListener(sessionListener);
      // pendingReset is consumed once; the session's refresh and load flags are cleared only if it
      // is still open, under the same lock that restoreCachedResults uses.
      if (pendingReset) {
        SearchSession current = session;
        // Clear the session's pending flags while it is active.
        synchronized (current.lock) {
          if (current.open) {
            current.refreshNeeded = false;
            current.loadPending = false;
          }
        }
        pendingReset = false;
      }
    }
    updateViews();
  }

  @Override
  public final void onStop() {
    // Pairs with addListener in onStart, so session events reach the fragment only while it is
    // started.
    if (session != null) session.removeListener(sessionListener);
    super.onStop();
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    queryInput = view.findViewById(R.id.query_input);
    clearButton = view.findViewById(R.id.clear_button);
    clearButton.setImageResource(R.drawable.ic_close);
    clearTarget = view.findViewById(R.id.avatar_hint_container);
    hintText = view.findViewById(R.id.avatar_hint_text);
    hintProgress = view.findViewById(R.id.avatar_hint_progress);
    resultsList = view.findViewById(R.id.results_list);
    emptyView = view.findViewById(R.id.state_layout);
    loadingProgress = view.findViewById(R.id.state_progress);
    statusText = view.findViewById(R.id.state_text);
    resultsAdapter = new SearchResultAdapter(this);
    resultsList.setLayoutManager(new LinearLayoutManager(requireContext()));
    resultsList.setAdapter(resultsAdapter);
    resultsList.setItemAnimator(null);
    // The length limit is installed before the saved text is restored below.
    queryInput.setFilters(new InputFilter[] {new MaxLengthFilter(MAX_QUERY_LENGTH)});
    queryInput.setText(queryText);
    queryInput.setSelection(queryInput.length());
    queryInput.addTextChangedListener(queryWatcher);
    // The clear button shows only when the restored query is non-empty.
    clearButton.setVisibility(queryInput.length() == 0 ? View.GONE : View.VISIBLE);
    clearButton.setOnClickListener(new SearchClickListener(this, 0));
    queryInput.setOnEditorActionListener(new EditorActionListener(9, this));
    clearTarget.setOnClickListener(new SearchClickListener(this, 1));
    PageHeaderView header = view.findViewById(R.id.header_view);
    header.setBottomDividerVisible(false);
    header.getBackButton().setOnClickListener(new SearchClickListener(this, 2));
    emptyView.setOnClickListener(new SearchClickListener(this, 3));
    ViewUtils.applyWindowInsetPadding(
        view, 2131099757, 0, false);
    // Cached results are matched to the restored query again before the first updateViews on the
    // new views.
    restoreCachedResults();
    updateViews();
    queryInput.requestFocus();
    queryInput.postDelayed(new DelayedKeyboardTask(this, 0), 120L);
  }

  public final ResultHandler sessionListener = new ResultHandler(1, this);

  public final EditTextWatcher queryWatcher = new EditTextWatcher(17, this);

  public final void cancelPendingSearch() {
    // The field is cleared before removal, so a second call finds nothing left to cancel.
    DelayedKeyboardTask task = pendingSearch;
    pendingSearch = null;
    if (task != null) mainHandler.removeCallbacks(task);
  }

  public final void runSearch() {
    pendingSearch = null;
    suggestionsLoading = false;
    SearchSession current = session;
    String expectedQuery = queryText.trim();
    // With no session, or a blank query (e.g. three spaces trim to empty), the spinner ends
    // without a request.
    if (current == null || expectedQuery.isEmpty()) {
      searching = false;
      updateViews();
      return;
    }
    searching = true;
    updateViews();
    // The request is tagged with this number; on failure, the error is applied only if no newer
    // search or onDestroyView has bumped searchSeq since.
    long seq = ++searchSeq;
    try {
      current.search(expectedQuery, new RequestCallback(this, seq, expectedQuery, 0));
    } catch (ProtocolException exception) {
      if (seq != searchSeq) return;
      searching = false;
      results = null;
      error = exception;
      updateViews();
    }
  }

  public final void refreshRecents() {
    RecentItemStore store = recents;
    String query = queryText.trim();
    // Blank queries and a missing store are ignored; after the add, recentNames is reloaded from
    // the store.
    if (store == null || query.isEmpty()) return;
    store.addQuery(query);
    recentNames = store.load();
  }

  public final void updateViews() {
    if (emptyView == null || resultsAdapter == null) return;
    updateHint();
    SearchResults current = results;
    // Results count only if at least one of the four sections is non-empty.
    boolean hasResults =
        current != null
            && (!current.conversations.isEmpty()
                || !current.friends.isEmpty()
                || !current.groups.isEmpty()
                || !current.messages.isEmpty());
    boolean empty = queryText.trim().isEmpty();
    // Recent queries appear only for a blank query with no error, no search or suggestion load
    // running, and at least one stored name.
    boolean showRecents =
        empty
            && error == null
            && !searching
            && !suggestionsLoading
            && !recentNames.isEmpty();
    boolean showList = hasResults || showRecents;
    resultsList.setVisibility(showList ? View.VISIBLE : View.GONE);
    emptyView.setVisibility(showList ? View.GONE : View.VISIBLE);
    loadingProgress.setVisibility(searching ? View.VISIBLE : View.GONE);
    emptyView.setClickable(false);
    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.im_text_secondary));
    if (hasResults) {
      SearchResultAdapter adapter = resultsAdapter;
      SearchResults res = results;
      ArrayList items = new ArrayList();
      // Sections are added in a fixed order (conversations, friends, groups, messages), and each
      // passes its own limited flag to addSection.
      SearchResultAdapter.addSection(items, "conversations", res.query, R.string.search_conversations, res.conversations, res.conversationsLimited);
      SearchResultAdapter.addSection(items, "friends", res.query, R.string.search_friends, res.friends, res.friendsLimited);
      SearchResultAdapter.addSection(items, "groups", res.query, R.string.search_groups, res.groups, res.groupsLimited);
      SearchResultAdapter.addSection(items, "messages", res.query, R.string.search_messages, res.messages, res.messagesLimited);
      adapter.updateItems(items);
    } else if (showRecents) {
      SearchResultAdapter adapter = resultsAdapter;
      List names = recentNames;
      ArrayList items = new ArrayList();
      if (!names.isEmpty()) {
        // Type 3 is the recent header and type 4 each recent entry; keys are recent: plus the name
        // lowercased with Locale.ROOT, so Ana gives recent:ana whatever the device language, while
        // the row text keeps Ana.
        items.add(
            new GroupStateKey(
                3,
                "recent:header",
                "",
                0,
                false,
                null,
                null));
        for (String name : (List<String>) names) {
          items.add(
              new GroupStateKey(
                  4,
                  "recent:" + name.toLowerCase(Locale.ROOT),
                  "",
                  0,
                  false,
                  null,
                  name));
        }
      }
      adapter.updateItems(items);
    } else {
      resultsAdapter.updateItems(Collections.emptyList());
      // The state text follows a fixed priority: searching, then error, then blank query, then
      // idle or loading input, then the minimum-length check, then no results.
      if (searching) {
        statusText.setText(R.string.search_searching);
      } else if (error != null) {
        statusText.setText(
            error.code == ErrorCode.NOT_INITIALIZED
                    || error.code == ErrorCode.CANCELLED
                ? 2131820775
                : error.code.category == 3
                    ? 2131820718
                    : error.code.category == 4
                        ? 2131821281
                        : 2131821266);
        // Only category 4 errors make the state layout clickable and tint its text with the
        // primary colour; its click listener was set with code 3 in onViewCreated.
        emptyView.setClickable(error.code.category == 4);
        if (emptyView.isClickable()) {
          statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.im_primary));
        }
      } else if (queryText.trim().isEmpty()) {
        statusText.setText(R.string.search_placeholder);
      } else if (inputIdle || suggestionsLoading) {
        statusText.setText(R.string.search_suggestions_offline);
      } else if (!ViewUtils.hasMinimumSearchLength(queryText.trim())) {
        statusText.setText(R.string.search_min_length);
      } else {
        statusText.setText(R.string.search_no_results);
      }
    }
  }

  public final void updateHint() {
    if (clearTarget == null || hintText == null || hintProgress == null) return;
    String query = queryText.trim();
    clearTarget.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
    // The hint is disabled while avatarsLoading, with the spinner shown instead.
    clearTarget.setEnabled(!avatarsLoading);
    hintProgress.setVisibility(avatarsLoading ? View.VISIBLE : View.GONE);
    String prefix = getString(R.string.search_avatar_hint, query);
    SpannableString text = new SpannableString(prefix);
    if (!query.isEmpty()) {
      // The span covers the last query.length() characters of the formatted text, so the query is
      // highlighted only if the format string ends with it; for a 20-character text and query bob,
      // that is characters 17 to 20.
      text.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.im_primary)),
          prefix.length() - query.length(),
          prefix.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    hintText.setText(text);
    clearTarget.setContentDescription(prefix);
  }

  public final void restoreCachedResults() {
    SearchResults current = results;
    // Kept results for another query are dropped; an input of " cat " still matches results for
    // cat, because the input is trimmed before comparing.
    if (current != null && !current.query.equals(queryText.trim())) results = null;
    if (results != null) {
      searching = false;
      return;
    }
    SearchSession session = this.session;
    if (session == null) return;
    SearchResults cached;
    // session.results is read under session.lock, the same lock onStart uses for the session's
    // flags.
    synchronized (session.lock) {
      cached = session.results;
    }
    if (cached != null && cached.query.equals(queryText.trim())) {
      results = cached;
      error = null;
      searching = false;
    }
  }

  /**
   * Nothing happens for a blank query; otherwise the old results and error are cleared and the
   * spinner is shown before runSearch starts a new request.
   */
  public final void retrySearch() {
    if (queryText.trim().isEmpty()) return;
    cancelPendingSearch();
    suggestionsLoading = false;
    searching = true;
    error = null;
    results = null;
    updateViews();
    runSearch();
  }

  public static int errorMessage(ProtocolException exception) {
    ErrorCode code = exception.code;
    // Specific codes are tested before categories, so INVALID_ARGUMENT and RATE_LIMITED get their
    // own messages whatever their category; NOT_INITIALIZED shares the category 3 message.
    return code == ErrorCode.INVALID_ARGUMENT
        ? R.string.search_invalid_query
        : code == ErrorCode.RATE_LIMITED
            ? R.string.search_rate_limited
            : code.category == 3
                    || code == ErrorCode.NOT_INITIALIZED
                ? 2131820718
                : code.category == 4
                    ? 2131820748
                    : 2131821256;
  }

  public final void showErrorDialog(int message) {
    // Skipped when the fragment is not added or has no view, since requireContext throws when the
    // fragment is not attached.
    if (!isAdded() || getView() == null) return;
    new AlertDialog.Builder(requireContext())
        .setTitle(R.string.error_network)
        .setMessage(message)
        .setPositiveButton(R.string.action_ok, null)
        .show();
  }
}
