/*
 * Shows a paged list of friend-request notices taken from a FriendRequestCenter session opened
 * through ImFacade. onStart opens or reuses the session, attaches the listener and starts a first
 * load, onStop detaches the listeners, and onDestroy closes the session. Both refresh and loadMore
 * go through query, which submits a request with a TypingEvent callback carrying the request id,
 * an append flag and a version snapshot. applyNotice and upsertItem merge single changes into the
 * items list. updateUi turns items and the loading and error flags into day headers, notice rows,
 * an optional footer and the loading, empty or content state.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat2.FriendRequestCenter;
import app.chat2.ImFacade;
import app.chat2.TypingEvent;
import app.chat2.ProtocolException;
import app.chat2.SocialNotice;

import com.melnobex.sdk.ui.PageHeaderView;

import app.chat2.ConversationComparator;
import app.media.codec.CallbackAdapter;
import com.melnobex.host.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class NoticeListFragment extends Fragment {
    private static final int SORT_NEWEST_FIRST = 14;

    /**
     * Notices currently shown; upsertItem re-sorts the list with ConversationComparator after
     * every change.
     */
    public final ArrayList<SocialNotice> items = new ArrayList<>();
    /**
     * Notice ids that updateUi builds as read rows.
     */
    public final HashSet<String> readIds = new HashSet<>();
    /**
     * Maps a notice id to the timestamp value assigned when applyNotice last took that notice; the
     * LinkedHashMap keeps insertion order.
     */
    public final LinkedHashMap<String, Long> cache = new LinkedHashMap<>();
    public final FriendRequestListener sessionListener = new FriendRequestListener(1, this);
    public final PendingAction clockListener = new PendingAction(2, this);
    public final RecyclerScrollListener scrollListener = new RecyclerScrollListener(4, this);

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public FriendsAdapter adapter;
    public View stateView;
    public StateView stateHelper;
    public ProgressBar progressBar;
    public TextView messageText;
    public Button retryButton;
    public TextView errorText;
    public TextView actionText;
    public View actionView;
    public FriendRequestCenter session;
    public ProtocolException lastError;
    /**
     * Incremented by each query and handed to that query's callback as its id.
     */
    public long requestId;
    /**
     * Change counter raised by applyNotice; query passes its current value to the callback as the
     * version.
     */
    public long timestamp;
    public boolean loading;
    public boolean refreshing;
    public boolean loadingMore;
    public boolean failed;
    public boolean hasMore;
    /**
     * True when lastError came from an append query, so updateUi shows it in the footer rather
     * than as a banner.
     */
    public boolean wasAppend;
    /**
     * Read only in onStart, where it routes a session that cannot take a plain refresh to
     * ensureLoaded.
     */
    public boolean pendingRefresh;
    /**
     * Cursor for the next page; loadMore does nothing while it is null.
     */
    public String cursor;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558461, container, false);
    }

    @Override
    public final void onDestroy() {
        // The field is cleared before close, so refresh, loadMore and query see no session and
        // return early.
        FriendRequestCenter current = session;
        session = null;
        if (current != null) {
            current.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Detaching the scroll listener and adapter leaves the list holding no reference to this
        // fragment; the nulled view fields make updateUi skip its work until the next
        // onViewCreated.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.setAdapter(null);
        }
        adapter = null;
        swipeRefresh = null;
        recyclerView = null;
        layoutManager = null;
        if (stateHelper != null) {
            stateHelper.release();
        }
        stateHelper = null;
        progressBar = null;
        messageText = null;
        retryButton = null;
        errorText = null;
        actionText = null;
        actionView = null;
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the connection listener is active only while
        // started.
        ImFacade.addConnectionListener(clockListener);
        updateActionVisibility();
        FriendRequestCenter current = session;
        if (current == null) {
            try {
                // Opening the session and attaching the listener fail separately, but each failure
                // marks the screen failed and shows the error.
                session = ImFacade.openFriendRequests();
                try {
                    session.addListener(sessionListener);
                } catch (ProtocolException exception) {
                    failed = true;
                    lastError = exception;
                    updateUi();
                }
            } catch (ProtocolException exception) {
                failed = true;
                lastError = exception;
                updateUi();
            }
        } else {
            try {
                current.addListener(sessionListener);
            } catch (ProtocolException exception) {
                failed = true;
                lastError = exception;
                updateUi();
            }
        }
        // A usable idle session gets a quiet first-page load; otherwise a pending refresh goes
        // through ensureLoaded, which refreshes only if nothing is loading.
        if (session != null && !failed && !loading) {
            refresh(false);
        } else if (session != null && pendingRefresh) {
            pendingRefresh = false;
            ensureLoaded();
        }
    }

    @Override
    public final void onStop() {
        ImFacade.removeConnectionListener(clockListener);
        FriendRequestCenter current = session;
        if (current != null) {
            FriendRequestListener listener = sessionListener;
            // Removes the listener from the session's list while holding the session's lock, so
            // the next onStart can attach it again.
            synchronized (current.lock) {
                current.listeners.remove(listener);
            }
        }
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_list);
        stateView = view.findViewById(R.id.view_state);
        stateHelper = new StateView(stateView);
        progressBar = view.findViewById(R.id.progress_loading);
        messageText = view.findViewById(R.id.text_message);
        retryButton = view.findViewById(R.id.button_retry);
        errorText = view.findViewById(R.id.text_error);
        adapter = new FriendsAdapter(this);
        Context context = requireContext();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Item animations are off, so rows replaced by each updateUi change without animating.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(scrollListener);
        swipeRefresh.setColorSchemeResources(2131099791);
        swipeRefresh.setOnRefreshListener(new CallbackAdapter(26, this));
        // Each clickable view gets a NoticeClickListener told apart by its number.
        retryButton.setOnClickListener(new NoticeClickListener(this, 1));
        errorText.setOnClickListener(new NoticeClickListener(this, 2));
        PageHeaderView header = view.findViewById(R.id.header);
        header.setBottomDividerVisible(false);
        header.getBackButton().setOnClickListener(new NoticeClickListener(this, 3));
        actionText = header.getActionTextView();
        actionView = view.findViewById(R.id.view_action);
        View scanView = view.findViewById(R.id.view_action_scan);
        actionText.setOnClickListener(new NoticeClickListener(this, 4));
        scanView.setOnClickListener(new NoticeClickListener(this, 5));
        // Runs again now that actionText and actionView exist, because earlier calls return early
        // while they are null.
        updateActionVisibility();
        ViewUtils.applyWindowInsetPadding(view,
            2131099757, 0, false);
        // Draws the state already held in fields, such as items kept while the view was recreated.
        updateUi();
    }

    public final void refresh(boolean manual) {
        if (session == null) {
            return;
        }
        // A manual refresh turns on the swipe spinner only over existing rows; an automatic one
        // shows the full loader only when there is nothing to show. With 0 items, a manual call
        // leaves both flags unchanged.
        if (manual) {
            refreshing = !items.isEmpty();
        } else {
            loading = items.isEmpty();
        }
        query(null, false);
    }

    public final void loadMore() {
        // Paging never overlaps another load and needs both hasMore and a cursor.
        if (session == null || loading || refreshing || loadingMore || !hasMore || cursor == null) {
            return;
        }
        query(cursor, true);
    }

    public final void query(String requestedCursor, boolean append) {
        FriendRequestCenter current = session;
        if (current == null) {
            return;
        }
        if (append) {
            loadingMore = true;
        }
        // The old error is cleared before drawing, so a previous banner or footer error goes away
        // while the new request runs.
        lastError = null;
        wasAppend = false;
        long id = ++requestId;
        long version = timestamp;
        updateUi();
        try {
            TypingEvent callback = new TypingEvent(this, id, append, version);
            // A null cursor requests the first page; an empty cursor or one longer than 2048
            // characters is rejected before anything is submitted.
            if (requestedCursor != null && (requestedCursor.isEmpty() || requestedCursor.length() > 2048)) {
                throw FriendRequestCenter.invalidArgument("cursor is invalid");
            }
            current.ensureOpen();
            current.owner.submitFriendOperation(current, 2, requestedCursor, null, null, null, callback);
        } catch (ProtocolException exception) {
            // Every in-progress flag is reset so the loaders stop, and wasAppend makes updateUi
            // show the error as a footer for paging or as a banner for a refresh.
            loading = false;
            refreshing = false;
            loadingMore = false;
            failed = true;
            lastError = exception;
            wasAppend = append;
            updateUi();
        }
    }

    /**
     * Starts a manual refresh, opening and attaching a session first when there is none.
     */
    public final void ensureLoaded() {
        if (session == null) {
            try {
                session = ImFacade.openFriendRequests();
                try {
                    session.addListener(sessionListener);
                } catch (ProtocolException exception) {
                    lastError = exception;
                    updateUi();
                }
            } catch (ProtocolException exception) {
                failed = true;
                lastError = exception;
                updateUi();
            }
            // No session means no refresh will run, so the swipe spinner started by the gesture is
            // stopped here.
            if (session == null) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
        }
        // If a load is already running, only the spinner the gesture started is turned off, and no
        // second request is sent.
        if (!loading && !refreshing && !loadingMore) {
            refresh(true);
        } else if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public final void updateUi() {
        // Nothing is drawn once the view is destroyed.
        if (adapter == null || swipeRefresh == null) {
            // view already gone
        }
        else {
            // footer: 1 = none, 2 = loading more, 3 = loading more failed
            int footer = loadingMore ? 2 : lastError != null && wasAppend && !items.isEmpty() && hasMore ? 3 : 1;
            Context context = requireContext();
            ArrayList<FriendRow> rows = new ArrayList<>();
            String lastDay = null;
            for (SocialNotice notice : items) {
                long time = notice.updatedAt;
                String day;
                if (DateUtils.isToday(time)) {
                    day = context.getString(2131820937);
                } else {
                    // Yesterday is found by moving the current time back one day and comparing
                    // era, year and day of year, so a notice from Dec 31 counts as yesterday when
                    // today is Jan 1.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    Calendar yesterday = Calendar.getInstance();
                    yesterday.add(Calendar.DAY_OF_YEAR, -1);
                    if (calendar.get(Calendar.ERA) == yesterday.get(Calendar.ERA)
                            && calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                            && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                        day = context.getString(2131820940);
                    } else {
                        day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
                    }
                }
                // a date header row before the first notice of each day
                if (!day.equals(lastDay)) {
                    // A header is added only when the label differs from the previous row's. Its
                    // key adds the epoch day, taken as UTC milliseconds divided by 86400000;
                    // updatedAt 172800000 gives day 2.
                    rows.add(new FriendRow(1, "day:" + day + ":" + notice.updatedAt / 86400000L, day, null, 0, false));
                    lastDay = day;
                }
                String id = notice.noticeId;
                boolean read = readIds.contains(id);
                rows.add(new FriendRow(2, "notice:".concat(id), null, notice, 0, read));
            }
            if (footer != 1) {
                rows.add(new FriendRow(3, "footer", null, null, footer, false));
            }
            adapter.submitList(rows);
            swipeRefresh.setRefreshing(refreshing);
            // During a full load the swipe gesture is disabled, and the list is made INVISIBLE
            // rather than GONE so it keeps its layout space.
            swipeRefresh.setEnabled(!loading);
            recyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            // The error banner and retry button are reset on every pass before a state is chosen.
            ViewFlasher.hide(errorText);
            retryButton.setVisibility(View.GONE);
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
                messageText.setText(2131820922);
                stateHelper.showLoading();
            } else if (items.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                if (lastError == null) {
                    messageText.setText(2131820918);
                } else {
                    messageText.setText(ViewUtils.getErrorMessageRes(lastError));
                    // The retry button is shown only for errors whose code category is 4.
                    retryButton.setVisibility(lastError.code.category == 4 ? View.VISIBLE : View.GONE);
                }
                stateHelper.showEmpty();
            } else if (lastError != null && !wasAppend) {
                stateHelper.showContent();
                errorText.setText(ViewUtils.getErrorMessageRes(lastError));
                ViewFlasher.showBriefly(errorText);
            } else {
                stateHelper.showContent();
            }
        }
    }

    public final void updateActionVisibility() {
        if (actionText == null || actionView == null) {
            return;
        }
        // One check decides the visibility of both the header action and the action view.
        boolean visible = ImFacade.canAddFriend();
        actionText.setVisibility(visible ? View.VISIBLE : View.GONE);
        actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void upsertItem(SocialNotice notice) {
        for (int i = 0; i < items.size(); i++) {
            SocialNotice current = items.get(i);
            // Matching is by noticeId and only the first match is replaced, with whichever of the
            // two candidates pickBetterCandidate returns.
            if (current.noticeId.equals(notice.noticeId)) {
                SocialNotice joined = ViewUtils.pickBetterCandidate(current, notice);
                items.set(i, joined);
                Collections.sort(items, new ConversationComparator(SORT_NEWEST_FIRST));
                return;
            }
        }
        // An unknown notice is appended and the whole list is re-sorted, so its position comes
        // from the comparator.
        items.add(notice);
        Collections.sort(items, new ConversationComparator(SORT_NEWEST_FIRST));
    }

    /**
     * Takes a notice that changed here (an answer sent from a row) or arrived from the server
     * (friend-request listener): the time of the change is recorded, so a page requested before it
     * does not overwrite it, and the rows are rebuilt.
     */
    public final void applyNotice(SocialNotice notice) {
        // The counter is raised before it is stored, so each change gets a value above any version
        // an earlier query saw; if a query took version 3, this notice is recorded with 4.
        timestamp += 1L;
        cache.put(notice.noticeId, timestamp);
        upsertItem(notice);
        updateUi();
    }
}
