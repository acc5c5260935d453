/*
 * Shows a paged member directory with pull-to-refresh, a header row, a footer row of initials, and
 * loading, empty and error states. The directory session lives in an activity-scoped
 * NoticeViewModel, so it outlives the view. ensureSession reuses that session while it is open, or
 * else replaces it through ImFacade.openContacts. onStart subscribes the session listener and
 * renders the current DirectoryState through applyState, which drives the adapter, the refresh
 * spinner and the error views; onStop unsubscribes. The scroll position is saved on view
 * destruction and before page-load updates, and restoreScrollState puts it back once no refresh is
 * running.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import app.chat2.ChatSdkDispatcher;
import app.chat2.DirectoryState;
import app.chat2.ImFacade;
import app.chat2.MemberDirectory;
import app.chat2.ProtocolException;
import app.common.ViewModelFactory;
import com.melnobex.sdk.ui.PageHeaderView;

public final class ItemListFragment extends Fragment {
   /**
    * A shared factory handed to ViewModelProvider in onViewCreated to build the activity-scoped
    * NoticeViewModel.
    */
   public static final ViewModelFactory viewModelFactory = new ViewModelFactory(1);
   public MemberDirectory session;
   public NoticeViewModel viewModel;
   /**
    * The last state passed to applyState. restoreScrollState and loadNextPage read it, and it is
    * cleared along with the view.
    */
   public DirectoryState lastState;
   /**
    * Captured in applyState when the previous state was loading more or fetching a token.
    * restoreScrollState prefers it over the view model copy and consumes it.
    */
   public android.os.Parcelable savedScrollState;
   public SwipeRefreshLayout refreshLayout;
   public RecyclerView recyclerView;
   public LinearLayoutManager layoutManager;
   public FriendsAdapter adapter;
   public LinearLayout contentLayout;
   public StateView stateHelper;
   public LinearLayout emptyLayout;
   public TextView errorText;
   public Button retryButton;
   public TextView messageText;
   public LinearLayout footerContainer;
   /**
    * Set from requestRefresh's silent flag when a load starts, so applyState keeps the swipe
    * spinner hidden. It is cleared by any state that is not loading more, or when loadMore throws.
    */
   public boolean pendingRefresh;
   /**
    * Set on each view creation, so the first onStart that finds a visible view triggers a silent
    * refresh. onStart always clears it.
    */
   public boolean needsRefresh;
   public int viewMode;
   /**
    * Registered in a field initializer, because the activity result API needs registration before
    * the fragment is started.
    */
   public final androidx.activity.result.ActivityResultLauncher<android.content.Intent> resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new ChatScrollBridge(this));
   public final CallbackDispatcher sessionListener = new CallbackDispatcher(1, this);
   public final PreviewStateListener eventListener = new PreviewStateListener(this);
   public final LayoutRequester adapterObserver = new LayoutRequester(0, this);
   public final ChatSdkDispatcher dataSource = new ChatSdkDispatcher(24, this);
   public final RecyclerScrollListener scrollListener = new RecyclerScrollListener(2, this);

   // Restores the list position saved before a refresh or in the view model.
   public static void restoreScrollState(ItemListFragment fragment) {
      NoticeViewModel viewModel = fragment.viewModel;
      DirectoryState state = fragment.lastState;
      // Nothing is restored while a refresh runs or before both a view model and a state exist. In
      // that case the saved positions are left in place for a later call.
      if (viewModel != null && state != null && !state.refreshing) {
         LinearLayoutManager manager = fragment.layoutManager;
         if (manager != null) {
            android.os.Parcelable scrollState = fragment.savedScrollState;
            // Each saved position is used once: first the fragment copy, otherwise the view model
            // copy. Clearing both means a later call cannot jump back.
            fragment.savedScrollState = null;
            if (scrollState == null) {
               scrollState = viewModel.loader;
               viewModel.loader = null;
            }

            if (scrollState != null) {
               manager.onRestoreInstanceState(scrollState);
            }
         }
      }
   }

   /**
    * Fetches the next page token only when the last state allows more. Failures of category 4 are
    * dropped silently; others become a short toast if the fragment still has a context.
    */
   public static void loadNextPage(ItemListFragment fragment) {
      if (fragment.session != null) {
         DirectoryState state = fragment.lastState;
         if (state != null && state.canLoadMore()) {
            try {
               fragment.session.fetchNextToken();
            } catch (ProtocolException error) {
               if (error.code.category != 4) {
                  int message = ViewUtils.getFailureMessageRes(error);
                  Context context = fragment.getContext();
                  if (context != null) {
                     Toast.makeText(context, message, 0).show();
                  }
               }
            }
         }
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(2131558455, container, false);
   }

   @Override
   public final void onDestroy() {
      // Only drops the reference here. The session stays open in the view model for the next view
      // to reuse.
      this.session = null;
      super.onDestroy();
   }

   @Override
   public final void onDestroyView() {
      // Stores the position in the view model before the layout manager is released, so a
      // recreated view can restore it.
      if (this.layoutManager != null && this.viewModel != null) {
         this.viewModel.loader = this.layoutManager.onSaveInstanceState();
      }

      // Detaches the listeners and the adapter before clearing the view references. Because every
      // view field ends up null, applyState checks adapter and refreshLayout before doing
      // anything.
      this.recyclerView.removeOnScrollListener(this.scrollListener);
      this.adapter.unregisterAdapterDataObserver(this.adapterObserver);
      this.recyclerView.setAdapter(null);
      this.refreshLayout = null;
      this.recyclerView = null;
      this.layoutManager = null;
      this.adapter = null;
      if (this.stateHelper != null) {
         this.stateHelper.release();
      }

      this.stateHelper = null;
      this.contentLayout = null;
      this.emptyLayout = null;
      this.errorText = null;
      this.retryButton = null;
      this.messageText = null;
      this.footerContainer = null;
      this.lastState = null;
      this.savedScrollState = null;
      this.viewModel = null;
      super.onDestroyView();
   }

   @Override
   public final void onHiddenChanged(boolean hidden) {
      // Becoming visible again while a view exists triggers a silent refresh.
      if (!hidden && this.getView() != null && !this.isHidden()) {
         this.requestRefresh(true);
      }

   }

   @Override
   public final void onStart() {
      super.onStart();
      // ensureSession may open a new session. The state is applied right after subscribing, so the
      // UI matches the session without waiting for an event.
      ImFacade.addListener(this.eventListener);
      this.ensureSession();
      MemberDirectory session = this.session;
      if (session != null) {
         session.addListener(this.sessionListener);
         DirectoryState state = this.session.getState();
         this.applyState(state);
         if (this.needsRefresh && !state.refreshing && this.getView() != null && !this.isHidden()) {
            this.requestRefresh(true);
         }
      }

      // Cleared even when no session was obtained, so the start-time refresh is tried only on the
      // first start after view creation.
      this.needsRefresh = false;
   }

   @Override
   public final void onStop() {
      // Mirrors onStart, so both listeners are attached only between start and stop.
      ImFacade.removeListener(this.eventListener);
      if (this.session != null) {
         this.session.removeListener(this.sessionListener);
      }

      super.onStop();
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      this.needsRefresh = true;
      PageHeaderView header = (PageHeaderView) view.findViewById(2131362119);
      header.setTitle(2131820794);
      header.setBottomDividerVisible(false);
      header.getActionButton().setOnClickListener(new ItemListClickListener(this, 0));
      this.refreshLayout = (SwipeRefreshLayout) view.findViewById(2131362113);
      this.recyclerView = (RecyclerView) view.findViewById(2131362112);
      this.contentLayout = (LinearLayout) view.findViewById(2131362118);
      this.stateHelper = new StateView(this.contentLayout);
      this.emptyLayout = (LinearLayout) view.findViewById(2131362109);
      this.errorText = (TextView) view.findViewById(2131362110);
      this.retryButton = (Button) view.findViewById(2131362114);
      this.messageText = (TextView) view.findViewById(2131362108);
      this.footerContainer = (LinearLayout) view.findViewById(2131362111);
      this.adapter = new FriendsAdapter(this.dataSource);
      this.adapter.registerAdapterDataObserver(this.adapterObserver);
      this.layoutManager = new LinearLayoutManager(this.requireContext());
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The header row adapter comes before the member adapter, so list positions include the
      // header.
      RecyclerView.Adapter[] adapters = new RecyclerView.Adapter[]{new HeaderRowAdapter(new ItemListClickListener(this, 1)), this.adapter};
      this.recyclerView.setAdapter(new ConcatAdapter(adapters));
      this.recyclerView.setItemAnimator(null);
      this.recyclerView.addOnScrollListener(this.scrollListener);
      this.refreshLayout.setColorSchemeResources(2131099791);
      this.refreshLayout.setOnRefreshListener(new ChatScrollBridge(this));
      this.retryButton.setOnClickListener(new ItemListClickListener(this, 2));
      this.messageText.setOnClickListener(new ItemListClickListener(this, 3));
      ViewUtils.showLoadingSkeleton(this.contentLayout);
      ViewUtils.applyWindowInsetPadding(view, 2131099757, 0, false);
      androidx.activity.ComponentActivity activity = this.requireActivity();
      ViewModelFactory factory = viewModelFactory;
      androidx.lifecycle.ViewModelStore store = activity.getViewModelStore();
      // Scoped to the activity's store, so the session and the saved position outlive this
      // fragment's view.
      this.viewModel = (NoticeViewModel) new ViewModelProvider(store, factory, activity.getDefaultViewModelCreationExtras()).get(NoticeViewModel.class);
   }

   /**
    * Acquires a session only when none is held and the view exists; it returns early if the view
    * model is not yet set. An open subscription in the view model is reused. Otherwise the stale
    * one is closed, its saved position is dropped, and a fresh session is opened and stored.
    */
   public final void ensureSession() {
      if (this.session == null && this.getView() != null) {
         try {
            NoticeViewModel viewModel = this.viewModel;
            if (viewModel == null) {
               return;
            }

            MemberDirectory current = viewModel.subscription;
            MemberDirectory session;
            if (current != null && current.getState().open) {
               session = viewModel.subscription;
            } else {
               MemberDirectory stale = viewModel.subscription;
               viewModel.subscription = null;
               if (stale != null) {
                  stale.close();
               }

               viewModel.loader = null;
               session = viewModel.subscription = ImFacade.openContacts();
            }

            this.session = session;
         } catch (ProtocolException error) {
            // The failure is shown only while views exist. A category 4 error keeps the list
            // visible with no message. Other errors hide the list and show the message, and the
            // retry button appears only for client-error statuses.
            SwipeRefreshLayout layout = this.refreshLayout;
            if (layout != null) {
               layout.setRefreshing(false);
               if (this.stateHelper != null) {
                  this.stateHelper.hide();
               }

               if (error.code.category == 4) {
                  this.recyclerView.setVisibility(0);
                  this.emptyLayout.setVisibility(8);
               } else {
                  this.recyclerView.setVisibility(4);
                  this.emptyLayout.setVisibility(0);
                  this.errorText.setText(ViewUtils.getFailureMessageRes(error));
                  this.retryButton.setVisibility(!ViewUtils.isClientErrorStatus(error) ? 8 : 0);
               }
            }
         }
      }
   }

   public final void requestRefresh(boolean silent) {
      MemberDirectory session = this.session;
      // With no session, this only tries to obtain one, stops the spinner and returns without
      // starting a load.
      if (session == null) {
         this.ensureSession();
         if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
         }

         // Subscribes only when at least started, because onStop is where the listener is removed.
         if (this.session != null && this.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            this.session.addListener(this.sessionListener);
            this.applyState(this.session.getState());
         }

         return;
      }

      DirectoryState state = session.getState();
      // A load starts only when nothing is loading, refreshing, loading more or fetching a token,
      // so overlapping requests are dropped.
      if (!this.session.isLoading() && !state.refreshing && !state.loadingMore && !state.fetchingToken) {
         this.pendingRefresh = silent;

         try {
            this.session.loadMore();
         } catch (ProtocolException error) {
            this.pendingRefresh = false;
            if (this.refreshLayout != null) {
               this.refreshLayout.setRefreshing(false);
            }

            if (!silent && error.code.category != 4) {
               int message = ViewUtils.getFailureMessageRes(error);
               Context context = this.getContext();
               if (context != null) {
                  Toast.makeText(context, message, 0).show();
               }
            }
         }

         return;
      }

      // A non-silent request that arrives while busy starts nothing, so its spinner is turned off.
      if (!silent && this.refreshLayout != null) {
         this.refreshLayout.setRefreshing(false);
      }
   }

   public final void applyState(DirectoryState state) {
      // Does nothing once the view has been destroyed.
      if (this.adapter != null && this.refreshLayout != null) {
         DirectoryState previous = this.lastState;
         // Captures the position while a page load was running, so restoreScrollState can put it
         // back after the adapter rebuilds its items.
         if (previous != null && (previous.loadingMore || previous.fetchingToken) && this.layoutManager != null) {
            this.savedScrollState = this.layoutManager.onSaveInstanceState();
         }

         this.lastState = state;
         if (!state.loadingMore) {
            this.pendingRefresh = false;
         }

         ProtocolException error = state.error;
         ProtocolException shownError;
         // Category 4 errors are never displayed, but the raw error still counts in the
         // empty-state check below.
         if (error != null && error.code.category == 4) {
            shownError = null;
         } else {
            shownError = error;
         }

         int footerState;
         if (state.fetchingToken) {
            footerState = 2;
         } else if (state.errorOperation == 3 && shownError != null) {
            footerState = 3;
         } else {
            footerState = 1;
         }

         this.adapter.buildItems(state.items, state.hasMore, footerState, this.viewMode);
         boolean enabled;
         // Pull-to-refresh is allowed only while the directory is open, not refreshing, and the
         // session is not loading. A null session counts as not loading.
         if (state.open && !state.refreshing) {
            MemberDirectory session = this.session;
            enabled = session == null || !session.isLoading();
         } else {
            enabled = false;
         }

         this.refreshLayout.setEnabled(enabled);
         // The spinner shows only during a load-more that is not silent and not part of a full
         // refresh. A full refresh uses the state helper instead, unless the session reports the
         // refresh was requested.
         this.refreshLayout.setRefreshing(!this.pendingRefresh && !state.refreshing && state.loadingMore);
         if (state.refreshing) {
            MemberDirectory session = this.session;
            if (session == null || !session.isRefreshRequested()) {
               this.stateHelper.show();
            } else {
               this.stateHelper.hide();
            }
         } else {
            this.stateHelper.hide();
         }

         // Resets to the normal layout first; the checks below may switch to the empty view or
         // flash a message.
         this.recyclerView.setVisibility(state.refreshing ? 4 : 0);
         this.emptyLayout.setVisibility(8);
         ViewFlasher.hide(this.messageText);
         this.retryButton.setVisibility(8);
         MemberDirectory session = this.session;
         boolean notLoaded;
         if (session != null) {
            boolean loaded;
            // Reads loaded under the session's own lock. A null session counts as not loaded.
            synchronized (session.lock) {
               loaded = session.loaded;
            }

            notLoaded = !loaded;
         } else {
            notLoaded = true;
         }

         // The full error page appears only for an empty list that is not refreshing and has an
         // error that is either shown or hidden before any load succeeded. For example, a category
         // 4 error on an empty, never-loaded list shows the fixed message with retry visible.
         if (!state.refreshing && state.items.isEmpty() && error != null && (shownError != null || notLoaded)) {
            this.recyclerView.setVisibility(4);
            this.emptyLayout.setVisibility(0);
            this.errorText.setText(shownError == null ? 2131820844 : ViewUtils.getFailureMessageRes(shownError));
            this.retryButton.setVisibility(shownError == null || ViewUtils.isClientErrorStatus(shownError) ? 0 : 8);
         } else if (!state.items.isEmpty() && shownError != null && state.errorOperation != 3) {
            this.messageText.setText(ViewUtils.getFailureMessageRes(shownError));
            ViewFlasher.showBriefly(this.messageText);
         }

         LinearLayout footer = this.footerContainer;
         if (footer != null) {
            // The tag row is marked searchable only when no error is shown.
            ViewUtils.populateTagRow(footer, state.initials, shownError == null && ViewUtils.isSearchable(state), new ChatScrollBridge(this));
         }
      }
   }
}
