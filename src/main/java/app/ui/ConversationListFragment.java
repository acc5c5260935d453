/*
 * Shows the conversation list and drives it from a ConversationPage obtained from the chat
 * runtime. onViewCreated builds the RecyclerView with a header adapter ahead of a
 * ConversationAdapter. onStart then calls openConnection, which needs a created view, opens the
 * page and registers the StateRenderer listener. onStop unregisters that listener under the page
 * lock and closes the page, and onDestroyView drops every view reference. Refresh, paging through
 * pollRefresh and per-conversation actions all call into the current page, and their
 * ProtocolExceptions are turned into string resources by errorToStringRes and shown as toasts or
 * in the empty view.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat2.ArgChecks;
import app.chat2.ChatClient;
import app.chat2.ChatSdkDispatcher;
import app.chat2.Conversation;
import app.chat2.ConversationPage;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;
import app.chat2.ShareState;

import app.media.codec.CallbackAdapter;
import app.common.SdkRuntime;
import app.settings.ConversationSettingUpdate;

import com.melnobex.sdk.ui.PageHeaderView;

import java.util.HashSet;
import java.util.Objects;

public final class ConversationListFragment extends Fragment {
    public RecyclerView recyclerView;
    public ConversationAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public ShareState state;
    public LinearLayoutManager layoutManager;
    public TextView emptyText;
    public TextView footerText;
    public ConversationPage client;
    public PageHeaderView header;
    public Button retryButton;
    public LinearLayout emptyView;
    /**
     * True while a refresh started by refresh() is still waiting on the page; it is cleared on
     * errors, on synchronous completion, when no page is open and in onDestroyView.
     */
    public boolean isRefreshing;
    public boolean isStarted;
    /**
     * Both flags are cleared in onStop, and no other method in this class sets them.
     */
    public boolean isPending;

    public final StateRenderer listener = new StateRenderer(this);
    /**
     * Ids of conversations with an action in flight: applyAction adds them, and
     * ConversationActionCallback or a synchronous failure removes them, so a second action on the
     * same conversation is refused in the meantime.
     */
    public final HashSet pendingIds = new HashSet<>();
    /**
     * Main-thread handler, from which onStop removes any refreshTask still queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainThreadTask refreshTask = new MainThreadTask(5, this);
    public final ChatSdkDispatcher loadTask = new ChatSdkDispatcher(25, this);
    /**
     * Added to the RecyclerView in onViewCreated and removed in onDestroyView.
     */
    public final RecyclerScrollListener scrollListener = new RecyclerScrollListener(3, this);

    /**
     * Asks the open page for its next batch of conversations. It does nothing when no page or
     * state is held or the state reports no more, and a failure is toasted unless its error
     * category is 4.
     */
    public static void pollRefresh(ConversationListFragment fragment) {
        ConversationPage page = fragment.client;
        ShareState state = fragment.state;
        if (page != null && state != null && state.hasMore()) {
            try {
                page.loadMore();
            } catch (ProtocolException e) {
                if (e.code.category != 4) {
                    fragment.showToast(errorToStringRes(e));
                }
            }
        }

    }

    /**
     * Maps a ProtocolException to a string resource id, checking specific codes before categories.
     * NOT_INITIALIZED has its own message, SDK_DISABLED and USER_DISABLED share the category 3
     * message, category 4 has another, and everything else falls back to a default one.
     */
    public static int errorToStringRes(ProtocolException error) {
        ErrorCode code = error.code;
        if (code == ErrorCode.NOT_INITIALIZED) {
            return 2131820775;
        } else if (code != ErrorCode.SDK_DISABLED && code != ErrorCode.USER_DISABLED) {
            int category = code.category;
            if (category == 3) {
                return 2131820718;
            } else {
                return category == 4 ? 2131820748 : 2131820823;
            }
        } else {
            return 2131820718;
        }
    }

    // Inflates the conversation list layout.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return inflater.inflate(2131558454, group, false);
    }

    // Releases the views when the fragment's view is destroyed.
    @Override
    public final void onDestroyView() {
        // Detaching the scroll listener, any open swipe row and the adapter before nulling the
        // fields keeps the old views from holding this fragment's adapter and listener.
        recyclerView.removeOnScrollListener(scrollListener);
        SwipeRevealLayout row = adapter.rowView;
        if (row != null) {
            row.setOpen(false, false);
        }

        recyclerView.setAdapter(null);
        refreshLayout = null;
        recyclerView = null;
        layoutManager = null;
        adapter = null;
        emptyView = null;
        emptyText = null;
        retryButton = null;
        footerText = null;
        header = null;
        // Clearing state makes pollRefresh a no-op until a state is set again.
        state = null;
        isRefreshing = false;
        super.onDestroyView();
    }

    // Reconnects to the conversation list when the fragment resumes.
    @Override
    public final void onStart() {
        super.onStart();
        openConnection();
    }

    // Detaches from the conversation list when the fragment pauses.
    @Override
    public final void onStop() {
        // Cancelling refreshTask first keeps it from running against a stopped fragment.
        handler.removeCallbacks(refreshTask);
        isStarted = false;
        isPending = false;
        PageHeaderView headerView = header;
        if (headerView != null) {
            headerView.setTitle(2131820831);
        }

        ConversationPage page = client;
        // client is nulled before close, so the next onStart sees no page and openConnection opens
        // a fresh one.
        client = null;
        if (page != null) {
            StateRenderer renderer = listener;
            Objects.requireNonNull(renderer, "listener");
            // Listener removal takes page.lock, the same lock refresh holds when it reads
            // page.state.
            synchronized (page.lock) {
                page.listeners.remove(renderer);
            }
            page.close();
        }

        super.onStop();
    }

    /**
     * Binds all views, then installs a ConcatAdapter with the list header ahead of the
     * conversations. NavigationClickListener actions 0 to 3 go to the header action button, the
     * list header, the retry button and the footer text, in that order.
     */
    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(2131362103);
        recyclerView = (RecyclerView) view.findViewById(2131362099);
        emptyView = (LinearLayout) view.findViewById(2131362097);
        emptyText = (TextView) view.findViewById(2131362098);
        retryButton = (Button) view.findViewById(2131362104);
        footerText = (TextView) view.findViewById(2131362096);
        header = (PageHeaderView) view.findViewById(2131362107);
        header.setBottomDividerVisible(false);
        header.getActionButton().setOnClickListener(new NavigationClickListener(this, 0));

        adapter = new ConversationAdapter(loadTask);
        Context context = requireContext();
        LinearLayoutManager manager = layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        NavigationClickListener headerListener = new NavigationClickListener(this, 1);
        RecyclerView.Adapter[] adapters = {new ListHeaderAdapter(headerListener), adapter};
        recyclerView.setAdapter(new ConcatAdapter(adapters));
        // A null item animator turns off RecyclerView change and move animations for list updates.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setColorSchemeResources(2131099791);
        refreshLayout.setOnRefreshListener(new CallbackAdapter(23, this));
        retryButton.setOnClickListener(new NavigationClickListener(this, 2));
        footerText.setOnClickListener(new NavigationClickListener(this, 3));
        ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
    }

    /**
     * Starts one pin, unpin, mark-read, mute, unmute or other state change on a conversation. It
     * needs an open page and refuses a conversation already in pendingIds, showing one fixed toast
     * in either case. Otherwise the id stays pending until ConversationActionCallback runs or a
     * synchronous ProtocolException is caught.
     */
    public final void applyAction(Conversation conversation, int action) {
        ConversationPage page = client;
        String conversationId = conversation.conversationId;
        if (page != null) {
            HashSet ids = pendingIds;
            // HashSet.add returns false for an id that is already pending, so a repeated tap falls
            // through to the toast below.
            if (ids.add(conversationId)) {
                ConversationActionCallback callback = new ConversationActionCallback(this, conversationId, action);

                try {
                    // Cases 3 and 6 send ConversationSettingUpdate codes 2 and 6 with no other
                    // values.
                    switch (ArgChecks.ordinal(action)) {
                        case 0:
                            page.changeState(conversation, ConversationSettingUpdate.pinned(true), callback);
                            break;
                        case 1:
                            page.changeState(conversation, ConversationSettingUpdate.pinned(false), callback);
                            break;
                        case 2: {
                            // Marking read takes lastSeq from the page's own copy of the
                            // conversation, and the update goes straight to the page owner rather
                            // than through changeState.
                            Conversation latest = page.findConversation(conversation, "Marking conversation read");
                            ConversationSettingUpdate update = ConversationSettingUpdate.readUpTo(latest.lastSeq);
                            page.owner.changeConversationState(page, latest.conversationId, update, callback);
                            break;
                        }
                        case 3:
                            page.changeState(conversation, new ConversationSettingUpdate(2, null, null, null), callback);
                            break;
                        case 4:
                            page.changeState(conversation, ConversationSettingUpdate.muted(true), callback);
                            break;
                        case 5:
                            page.changeState(conversation, ConversationSettingUpdate.muted(false), callback);
                            break;
                        case 6:
                            page.changeState(conversation, new ConversationSettingUpdate(6, null, null, null), callback);
                            break;
                        default:
                            throw new IllegalStateException("Unknown conversation management action");
                    }
                } catch (ProtocolException e) {
                    ids.remove(conversationId);
                    showToast(errorToStringRes(e));
                }
                return;
            }
        }
        showToast(2131820825);
    }

    /**
     * Opens a ConversationPage only when none is held and the fragment's view exists. It reads
     * ImFacade.instance under the ImFacade class lock and treats a missing runtime as a
     * NOT_INITIALIZED error.
     */
    public final void openConnection() {
        if (client == null && getView() != null) {
            try {
                SdkRuntime runtime;
                synchronized (ImFacade.class) {
                    runtime = ImFacade.instance;
                }
                if (runtime == null) {
                    throw new ProtocolException(ErrorCode.NOT_INITIALIZED, "Acme Chat must be initialized before opening conversations");
                }

                (client = ((ChatClient) runtime.fourth).openConversationPage()).addListener(listener);
            } catch (ProtocolException e) {
                // On failure the spinner stops; a category 4 error hides the empty view, and any
                // other error shows its message with the retry button. The refreshLayout check
                // skips all of this once the views are gone.
                SwipeRefreshLayout layout = refreshLayout;
                if (layout != null) {
                    layout.setRefreshing(false);
                    isRefreshing = false;
                    if (e.code.category == 4) {
                        emptyView.setVisibility(8);
                    } else {
                        emptyView.setVisibility(0);
                        emptyText.setText(errorToStringRes(e));
                        retryButton.setVisibility(e.code.category != 4 ? 0 : 8);
                    }
                }
            }
        }
    }

    /**
     * Closes any open swipe row, then refreshes the page, or reconnects when none is open. The
     * spinner and isRefreshing are cleared at once unless the page still reports loading after
     * refresh() returns.
     */
    public final void refresh() {
        ConversationAdapter conversationAdapter = adapter;
        if (conversationAdapter != null) {
            SwipeRevealLayout row = conversationAdapter.rowView;
            if (row != null) {
                row.setOpen(false, true);
            }
        }

        ConversationPage page = client;
        if (page == null) {
            isRefreshing = false;
            openConnection();
            SwipeRefreshLayout layout = refreshLayout;
            if (layout != null) {
                layout.setRefreshing(false);
            }
            return;
        }

        try {
            isRefreshing = true;
            page.refresh();
            ShareState pageState;
            synchronized (page.lock) {
                pageState = page.state;
            }
            // Example: if refresh() returns without leaving the page loading, the spinner stops
            // here; otherwise it stays on and isRefreshing stays true.
            if (!pageState.loading) {
                isRefreshing = false;
                refreshLayout.setRefreshing(false);
            }
        } catch (ProtocolException e) {
            isRefreshing = false;
            SwipeRefreshLayout layout = refreshLayout;
            if (layout != null) {
                layout.setRefreshing(false);
            }
            // Category 4 errors stop the spinner but show no toast, as in pollRefresh.
            if (e.code.category != 4) {
                showToast(errorToStringRes(e));
            }
        }
    }

    /**
     * No-op when getContext() returns null. Duration 0 is Toast.LENGTH_SHORT.
     */
    public final void showToast(int message) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, 0).show();
        }

    }
}
