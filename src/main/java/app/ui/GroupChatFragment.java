/*
 * Shows a group's member directory with search and paging, backed by a MemberDirectory session
 * opened through ImFacade. The session is opened lazily in onStart. onStop only detaches the
 * listener and any pending refresh. onDestroy closes the session, so it survives stop/start and
 * view recreation but not destruction of the fragment. View fields are nulled in onDestroyView,
 * and UI updates check retryLayout first so that they are skipped when no view exists. refresh
 * retries whatever failed, using the last DirectoryState's errorOperation. When no session exists
 * yet, refresh falls back to loadConversation.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.EditTextWatcher;
import app.chat2.DirectoryState;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;
import com.melnobex.sdk.ui.PageHeaderView;

public final class GroupChatFragment extends androidx.fragment.app.Fragment {

    /**
     * Main-looper handler used to post and cancel pendingRefresh.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CallbackDispatcher listener = new CallbackDispatcher(4, this);

    public EditText searchInput;
    public RecyclerView recyclerView;
    public StateView stateView;
    public LinearLayout retryLayout;
    public ProgressBar loadingBar;
    public TextView statusText;
    public TextView actionView;
    public SearchResultAdapter adapter;

    public MemberDirectory session;
    public String groupId;
    public DirectoryState sessionState; // drives how the retry button refreshes the correct thing
    public MainThreadTask pendingRefresh;

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558471, container, false);
    }

    @Override public final void onViewCreated(View view, Bundle savedState) {
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 2131099764, false);
        Bundle args = this.getArguments();
        groupId = args == null ? null : args.getString("popo.group-id");

        // View binding
        searchInput  = view.findViewById(2131362228);
        recyclerView = view.findViewById(2131362226);
        retryLayout  = view.findViewById(2131362229);
        stateView = new StateView(retryLayout);
        loadingBar   = view.findViewById(2131362227);
        statusText   = view.findViewById(2131362230);
        actionView   = view.findViewById(2131362224);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
        // Paging is driven by a scroll listener. The item animator is removed so that list updates
        // apply without animation.
        recyclerView.addOnScrollListener(new PagingScrollListener(this, layoutManager, 1));

        PageHeaderView header = view.findViewById(2131362225);
        header.setBottomDividerVisible(false);
        header.getBackButton().setOnClickListener(new FragmentClickListener(this, 0));
        // Both the retry layout and the action view trigger refresh.
        retryLayout.setOnClickListener(new FragmentClickListener(this, 1));
        actionView.setOnClickListener(new FragmentClickListener(this, 2));
        searchInput.addTextChangedListener(new EditTextWatcher(12, this));

    }

    @Override public final void onStart() {
        super.onStart();
        loadConversation();
    }

    @Override public final void onStop() {
        // Cancels the queued refresh so it cannot run against a stopped fragment.
        if (pendingRefresh != null) handler.removeCallbacks(pendingRefresh);
        pendingRefresh = null;
        MemberDirectory s = session;
        // The listener is detached but the session stays open, so onStart can re-attach it without
        // reopening.
        if (s != null) s.removeListener(listener);
        super.onStop();
    }

    @Override public final void onDestroyView() {
        if (recyclerView != null) recyclerView.setAdapter(null);
        adapter = null;
        searchInput = null;
        recyclerView = null;
        if (stateView != null) stateView.release();
        stateView = null;
        retryLayout = null;
        loadingBar = null;
        statusText = null;
        actionView = null;
        // A stale error state must not steer a refresh after the view is rebuilt.
        sessionState = null;
        super.onDestroyView();
    }

    @Override public final void onDestroy() {
        MemberDirectory s = session;
        session = null;
        if (s != null) {
            s.removeListener(listener);
            s.close();
        }
        super.onDestroy();
    }

    public final void loadConversation() {
        // An existing session only needs its listener re-attached after a stop.
        if (session != null) { session.addListener(listener); return; }
        if (groupId == null || groupId.isEmpty()) {
            // The retryLayout check means the error UI is only touched while views exist; the
            // other views are bound together with it.
            if (retryLayout != null) {
                loadingBar.setVisibility(View.GONE);
                statusText.setText(2131821134);
                stateView.showError();
            }
            return;
        }
        try {
            session = ImFacade.openGroupMembers(groupId);
            session.addListener(listener);
            EditText input = searchInput;
            // Reapplies search text that survived view recreation to the fresh session.
            if (input != null && input.length() > 0)
                session.setSearchQuery(searchInput.getText().toString());
        } catch (ProtocolException error) {
            // An open failure leaves session null, so the next retry goes through loadConversation
            // again.
            int message = errorMessage(error);
            if (retryLayout != null) {
                loadingBar.setVisibility(View.GONE);
                statusText.setText(message);
                stateView.showError();
            }
        }
    }

    public final void refresh() {
        MemberDirectory s = session;
        if (s == null) { loadConversation(); return; }
        try {
            DirectoryState c = sessionState;
            // errorOperation 3 retries fetchNextToken, 5 reapplies the current search text (null
            // when the view is gone), and any other value or no state falls back to loadMore.
            if (c != null && c.errorOperation == 3) s.fetchNextToken();
            else if (c != null && c.errorOperation == 5) s.setSearchQuery(searchInput == null ? null : searchInput.getText().toString());
            else s.loadMore();
        } catch (ProtocolException error) {
            Toast.makeText(requireContext(), errorMessage(error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only CONVERSATION_NOT_FOUND gets its own message; null and every other code map to the
     * generic one.
     */
    public static int errorMessage(ProtocolException e) {
        if (e != null && e.code == ErrorCode.CONVERSATION_NOT_FOUND) return 2131821134;
        return 2131821120;
    }
}
