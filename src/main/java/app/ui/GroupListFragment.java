/*
 * Shows the user's groups as a paged list with pull-to-refresh, a loading skeleton, a full-page
 * error view and a briefly flashed hint. openGroups asks the SDK session for a groups directory
 * and registers a listener on it, and applyState turns each directory state into what is visible.
 * The directory outlives the views: onStop unregisters the listener, onDestroyView drops every
 * view reference, and only onDestroy closes it. The header's create-group action shows only while
 * ImFacade allows group creation, and it is rechecked on view creation, on start and on every
 * applied state.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat2.ChatClient;
import app.common.SdkRuntime;
import app.media.codec.CallbackAdapter;
import app.chat2.DirectoryState;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;
import com.melnobex.host.R;
import com.melnobex.sdk.ui.PageHeaderView;

import java.util.ArrayList;

public final class GroupListFragment extends Fragment {

    /**
     * Registered as a connection listener only between onStart and onStop.
     */
    public final PendingAction lifecycleListener = new PendingAction(3, this);

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public GroupListAdapter adapter;
    public LinearLayout progressLayout;
    public StateView progressController;
    public LinearLayout errorLayout;
    public TextView errorText;
    public Button retryButton;
    public TextView hintText;
    public TextView headerActionText;
    /**
     * Last state applied; retryLoad reads hasMore from it, and it is cleared with the views.
     */
    public DirectoryState groupsState;
    /**
     * Null before the first successful open and after onDestroy; a failed open leaves it null so
     * the next start or refresh tries again.
     */
    public MemberDirectory groupsQuery;

    public final CallbackDispatcher groupsListener = new CallbackDispatcher(3, this);
    public final RecyclerScrollListener scrollListener = new RecyclerScrollListener(5, this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        PageHeaderView header = view.findViewById(R.id.header);
        header.setTitle(R.string.chat_tab_groups);
        header.setShowBackButton(true);
        header.getBackButton().setOnClickListener(new GroupListClickListener(this, 1));
        headerActionText = header.getActionTextView();
        headerActionText.setText(R.string.create_group);
        headerActionText.setOnClickListener(new GroupListClickListener(this, 2));
        updateActionButton();
        header.getActionButton().setVisibility(View.GONE);
        header.getSecondaryActionButton().setVisibility(View.GONE);
        view.findViewById(R.id.search_bar).setVisibility(View.GONE);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.message_list);
        progressLayout = view.findViewById(R.id.message_progress);
        progressController = new StateView(progressLayout);
        errorLayout = view.findViewById(R.id.error_container);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);
        hintText = view.findViewById(R.id.message_hint);

        adapter = new GroupListAdapter(this);
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, resubmitted lists change without item animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(scrollListener);
        swipeRefresh.setColorSchemeResources(R.color.brand_blue);
        swipeRefresh.setOnRefreshListener(new CallbackAdapter(25, this));
        retryButton.setOnClickListener(new GroupListClickListener(this, 3));
        hintText.setOnClickListener(new GroupListClickListener(this, 4));
        // The skeleton fills the progress area until the first state is applied.
        ViewUtils.showLoadingSkeleton(progressLayout);
        ViewUtils.applyWindowInsetPadding(view, R.color.app_bar, 0, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ImFacade.addConnectionListener(lifecycleListener);
        updateActionButton();
        // Later starts reuse the open directory and apply its current state at once, because
        // states reported while stopped had no listener to receive them.
        if (groupsQuery == null) {
            openGroups();
        } else {
            groupsQuery.addListener(groupsListener);
            applyState(groupsQuery.getState());
        }
    }

    @Override
    public void onStop() {
        // The directory stays open; only delivery to this fragment stops.
        ImFacade.removeConnectionListener(lifecycleListener);
        if (groupsQuery != null) {
            groupsQuery.removeListener(groupsListener);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The scroll listener and adapter are detached before the fields are nulled, while the
        // RecyclerView is still reachable.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setAdapter(null);
        swipeRefresh = null;
        recyclerView = null;
        layoutManager = null;
        adapter = null;
        if (progressController != null) {
            progressController.release();
        }
        progressController = null;
        progressLayout = null;
        errorLayout = null;
        errorText = null;
        retryButton = null;
        hintText = null;
        headerActionText = null;
        groupsState = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The field is cleared before close, so it never refers to a closed directory.
        MemberDirectory query = groupsQuery;
        groupsQuery = null;
        if (query != null) {
            query.close();
        }
        super.onDestroy();
    }

    /**
     * Asks for the next page only when a directory is open and the last state reports more pages;
     * a failure becomes a short toast, skipped when the fragment has no context.
     */
    public void retryLoad() {
        if (groupsQuery == null || groupsState == null || !groupsState.hasMore()) {
            return;
        }
        try {
            groupsQuery.fetchNextToken();
        } catch (ProtocolException ex) {
            int messageRes = ViewUtils.getFailureMessageRes(ex);
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openGroups() {
        // The failure path below writes to views, so nothing is opened before the view exists.
        if (getView() == null) {
            return;
        }
        try {
            SdkRuntime session;
            // A missing session becomes a NOT_INITIALIZED exception, so it reaches the same error
            // view as an open failure.
            synchronized (ImFacade.class) {
                session = ImFacade.instance;
            }
            if (session == null) {
                throw new ProtocolException(ErrorCode.NOT_INITIALIZED, "The SDK must be initialized before opening groups");
            }
            groupsQuery = ((ChatClient) session.fourth).openGroups();
            groupsQuery.addListener(groupsListener);
        } catch (ProtocolException ex) {
            if (swipeRefresh == null) {
                return;
            }
            swipeRefresh.setRefreshing(false);
            if (progressController != null) {
                progressController.hide();
            }
            // List hidden, full error shown; retry appears only for client error statuses.
            recyclerView.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(ViewUtils.getFailureMessageRes(ex));
            retryButton.setVisibility(ViewUtils.isClientErrorStatus(ex) ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshGroups() {
        // With no directory yet, this opens one and stops the spinner itself, since a failed open
        // reports no state that would stop it.
        if (groupsQuery == null) {
            openGroups();
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        try {
            // Failures stop the spinner here, because no new state will arrive to do it.
            groupsQuery.loadMore();
        } catch (ProtocolException ex) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            int messageRes = ViewUtils.getFailureMessageRes(ex);
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void applyState(DirectoryState state) {
        // States arriving after onDestroyView find these null and are ignored.
        if (adapter == null || swipeRefresh == null) {
            return;
        }
        groupsState = state;
        updateActionButton();
        boolean empty = state.items.isEmpty();
        // Submit a copy of the items to the list differ
        adapter.submitList(new ArrayList<>(state.items));
        // Footer mode 2 while the next page is being fetched, 3 for an error from operation 3, and
        // otherwise 1; for example, fetchingToken false with errorOperation 3 and a non-null error
        // gives 3.
        adapter.setFooterMode(state.fetchingToken ? 2 : state.errorOperation == 3 && state.error != null
                ? 3
                : 1);
        // Pull-to-refresh is off until the directory is open and during a refresh. The spinner
        // shows only when items exist, so an empty list relies on the skeleton instead.
        swipeRefresh.setEnabled(state.open && !state.refreshing);
        swipeRefresh.setRefreshing(!empty && state.loadingMore);
        if (state.refreshing) {
            progressController.showLoading();
        } else {
            progressController.hide();
        }
        recyclerView.setVisibility(state.refreshing ? View.INVISIBLE : View.VISIBLE);
        // Error view, hint and retry are reset first, so only the branch below that matches the
        // state shows any of them again.
        errorLayout.setVisibility(View.GONE);
        ViewFlasher.hide(hintText);
        retryButton.setVisibility(View.GONE);
        // An empty list after the initial load shows the full error view. A null error shows that
        // there are no groups, and retry appears only for client error statuses.
        if (!state.refreshing && empty) {
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(state.error == null
                    ? R.string.group_list_empty
                    : ViewUtils.getFailureMessageRes(state.error));
            retryButton.setVisibility(state.error != null && ViewUtils.isClientErrorStatus(state.error)
                    ? View.VISIBLE
                    : View.GONE);
        } else if (!empty && state.error != null && state.errorOperation != 3) {
            hintText.setText(ViewUtils.getFailureMessageRes(state.error));
            ViewFlasher.showBriefly(hintText);
        }
    }

    /** Retry button and error hint: loads the groups again after a failed load. */
    public void onPrimaryActionClick() {
        refreshGroups();
    }

    /** Asks for the next page again after it failed. */
    public void onSecondaryActionClick() {
        retryLoad();
    }

    public void updateActionButton() {
        // Before the view exists or after it is destroyed there is no action text to update.
        if (headerActionText == null) {
            return;
        }
        headerActionText.setVisibility(ImFacade.canCreateGroup() ? View.VISIBLE : View.GONE);
    }
}
