package com.melnobex.host;

import app.ui.WindowStyle;

import app.media.codec.DeferredAction;

import app.dispatch.TaskDispatcher;
import app.dispatch.PushPayload;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import app.auth.PrivacyConsent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.core.view.ViewCompat;

import app.base.ActivityClickListener;
import app.base.BaseActivity;

import app.conversation.ConversationSpec;

import app.auth.User;
import app.auth.HostApiClient;
import app.auth.ActionCallback;
import app.auth.ResponseFrame;
import app.auth.MainInsetsListener;
import app.auth.PushNotifyClick;
import app.auth.MainStatsListener;
import app.auth.ProfileFragment;
import app.auth.LoginSessionManager;
import app.auth.StartupTask;
import app.auth.PushManager;
import app.auth.Session;
import app.auth.CallbackWrapper;
import app.auth.MainUpdateListener;

import app.chat2.CurrentUserUpdater;
import app.chat2.ImFacade;
import app.chat2.MainThreadExecutor;
import app.chat2.ChatClient;

import app.compat.CompatHelper;

import app.feedback.MultiplexedHandler;

import app.common.SdkRuntime;

import app.session.SessionTask;

import app.ui.PermissionRequestContract;
import app.ui.ItemListFragment;
import app.ui.ShareHelper;
import app.ui.ConversationListFragment;
import app.ui.CallManager;
import app.ui.ShareMarker;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host screen with three bottom tabs. The created, started and resumed flags control when startup
 * data is requested and when a pending host click can be opened.
 */
public final class MainActivity extends BaseActivity implements ShareMarker {

    public static final int DEFAULT_TAB = 0;
    public int activeTab = 0;
    public HostApiClient appState;
    public LinearLayout placeholderLayout, contentContainer;
    public TextView placeholderTitle, placeholderAction, unreadBadge, messageBadge;
    public MainTab homeTab, messageTab, profileTab;
    /**
     * Spinner of the placeholder, shown while the signed-in session is being restored.
     */
    public ProgressBar loadingView;
    /**
     * Set once the post-restore sync has been started, so this activity starts it only once.
     */
    public boolean syncStarted;
    public boolean pendingContentRefresh;
    public boolean created;
    public boolean started;
    public boolean compatible;
    public String currentUserId;
    public Session account;
    public boolean resumed;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean startupRequested;
    public boolean pendingTabReset;
    public String lastClickMessage = "";
    public PushPayload pendingHostMessage;
    public boolean handlingHostClick;
    public boolean redirectPending;

    public final PushNotifyClick intentHandler = new PushNotifyClick(this);

    public final MainStatsListener sessionListener = new MainStatsListener(this);

    public final DeferredAction startupTask = new DeferredAction(19, this);

    @Override
    public final void onCreate(Bundle state) {
        // The saved state reaches the superclass only when this check passes, but activeTab below
        // is still read from it either way.
        super.onCreate(PrivacyConsent.hasConsent(this) ? state : null);
        WindowStyle.applyWindowColor(this, 2131099715);
        // When this is false onCreate returns with no views, and most later callbacks return early
        // on it.
        compatible = PrivacyConsent.requireConsent(this);
        if (!compatible)
            return;
        if (state != null) {
            // Restores the selected tab after recreation, and falls back to the home tab when none
            // was saved.
            activeTab = state.getInt("active_tab", DEFAULT_TAB);
        }
        LoginSessionManager manager = LoginSessionManager.getInstance(this);
        appState = manager.sessionStore;
        manager.messageStore.handleIntent(getIntent());
        // With no session there is nothing to show, so logout finishes this screen before any
        // layout is inflated.
        if (!appState.hasSession()) {
            logout();
            return;
        }
        setContentView(2131558433);
        View content = findViewById(2131361995);
        placeholderLayout = findViewById(2131361992);
        placeholderTitle = findViewById(2131361993);
        placeholderAction = findViewById(2131361994);
        contentContainer = findViewById(2131361996);
        // 底部导航
        unreadBadge = findViewById(2131362445);
        messageBadge = findViewById(2131362441);
        loadingView = findViewById(R.id.main_loading);
        // Base padding is captured before the insets listener is attached, so the listener starts
        // from the layout's own values.
        int contentPaddingLeft = contentContainer.getPaddingLeft();
        int contentPaddingTop = contentContainer.getPaddingTop();
        int contentPaddingRight = contentContainer.getPaddingRight();
        int contentPaddingBottom = contentContainer.getPaddingBottom();
        int navigationHeight = getResources().getDimensionPixelSize(2131165321);
        int navigationTopSpacing = getResources().getDimensionPixelSize(2131165322);
        ViewCompat.setOnApplyWindowInsetsListener(
                content,
                new MainInsetsListener(
                        this,
                        navigationTopSpacing,
                        contentPaddingLeft,
                        contentPaddingTop,
                        contentPaddingRight,
                        contentPaddingBottom,
                        navigationHeight));
        ViewCompat.requestApplyInsets(content);

        // The last argument is the tab index that selectTab compares against: 0 home, 1 messages,
        // 2 profile.
        homeTab = new MainTab(this,
                findViewById(2131362442),
                findViewById(2131362443),
                findViewById(2131362444),
                2131231036,
                2131231037,
                0);
        messageTab = new MainTab(this,
                findViewById(2131362438),
                findViewById(2131362439),
                findViewById(2131362440),
                2131231034,
                2131231035,
                1);
        profileTab = new MainTab(this,
                findViewById(2131362446),
                findViewById(2131362447),
                findViewById(2131362448),
                2131231038,
                2131231039,
                2);
        placeholderAction.setOnClickListener(new ActivityClickListener(1, this));
        boolean resetTab;
        // 登记当前主界面，并取出待重置标签的标记
        synchronized (ShareHelper.class) {
            ShareHelper.registeredActivity = new WeakReference<>(this);
            resetTab = ShareHelper.deliverIntentTask;
            if (resetTab) {
                ShareHelper.deliverIntentTask = false;
            }
        }
        // The reset is only recorded here; onResume applies it once homeTab exists and IM is
        // ready.
        if (resetTab) {
            activeTab = DEFAULT_TAB;
            pendingTabReset = true;
        }
        CallManager.init(getApplicationContext());

        // The session flag is cleared before logout when no cached credential loads.
        Session credential = appState.loadCachedSession();
        if (credential == null) {
            appState.clearSession();
            logout();
            return;
        }
        currentUserId = credential.user.userId;
        // The dedup key survives recreation. A saved pending click is retried, but resumed is
        // still false here, so onResume handles it. Malformed JSON is dropped.
        if (state != null) {
            lastClickMessage = state.getString("last_push_click", "");
            String clickedMessage = state.getString("host_clicked_message");
            if (clickedMessage != null) {
                try {
                    pendingHostMessage = PushPayload
                            .fromJson(new JSONObject(clickedMessage));
                    processPendingHostClick();
                } catch (JSONException ignored) {
                }
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            String clickedMessage = intent.getStringExtra("host_clicked_message");
            // The extra is removed as soon as it is read, so a later getIntent on the same Intent
            // cannot replay the click.
            intent.removeExtra("host_clicked_message");
            if (clickedMessage != null) {
                try {
                    PushPayload message = PushPayload.fromJson(
                            new JSONObject(clickedMessage));
                    if (message != null) {
                        String digest = message.toJson().toString();
                        // Dedup compares the re-serialized JSON, so a message both restored and
                        // redelivered is handled once.
                        if (!digest.equals(lastClickMessage)) {
                            lastClickMessage = digest;
                            pendingHostMessage = message;
                            processPendingHostClick();
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        intentHandler.onCreate(this, getIntent());
        // The removal below commits immediately, by the same path selectTab uses when commitNow is
        // true.
        if (!CompatHelper.imReady
                || !currentUserId.equals(ImFacade.getCurrentUserId())) {
            // 账号或消息状态不一致时移除容器中已有的页面
            Fragment profileFragment = fragmentManager().findFragmentById(
                    2131361991);
            if (profileFragment != null) {
                FragmentManager manager2 = fragmentManager();
                FragmentTransaction transaction = manager2.beginTransaction();
                transaction.remove(profileFragment);
                transaction.commitNow();
            }
        }
        account = credential;
        LoginSessionManager.getInstance(this)
                .restoreMessagesWhenReady(new ActionCallback(1, this));
        // Set last. Every early return above leaves created false, which keeps requestStartupData
        // from running.
        created = true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs before the compatible check, so getIntent reflects the newest intent even
        // on an incompatible device.
        setIntent(intent);
        if (!compatible)
            return;
        LoginSessionManager.getInstance(this).messageStore.handleIntent(intent);
        // Same extraction, removal and dedup as in onCreate.
        if (intent != null) {
            String clickedMessage = intent.getStringExtra("host_clicked_message");
            intent.removeExtra("host_clicked_message");
            if (clickedMessage != null) {
                try {
                    PushPayload message = PushPayload.fromJson(
                            new JSONObject(clickedMessage));
                    if (message != null) {
                        String digest = message.toJson().toString();
                        if (!digest.equals(lastClickMessage)) {
                            lastClickMessage = digest;
                            pendingHostMessage = message;
                            processPendingHostClick();
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        intentHandler.onNewIntent(intent);
    }

    @Override
    public final void onPause() {
        // Cleared before super, so clicks that arrive while paused stay pending until the next
        // onResume.
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        PermissionRequestContract.removePurposeView(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!compatible)
            return;
        // Must be true before processPendingHostClick at the end of this method, which returns
        // while resumed is false.
        resumed = true;
        PushManager store = LoginSessionManager.getInstance(this).messageStore;
        if (PrivacyConsent.hasConsent(store.app))
            store.runOnMainThread(
                    new StartupTask(store, 2));
        store.requestNotificationPermission(this);
        if (pendingContentRefresh)
            showMainContent();
        if (created) {
            // The queued startupTask is dropped and startup is requested directly.
            // startupRequested is never reset here, so it runs once per instance.
            mainHandler.removeCallbacks(startupTask);
            requestStartupData();
        }
        // Applies the tab reset that onCreate deferred.
        if (pendingTabReset &&
                homeTab != null &&
                CompatHelper.imReady) {
            pendingTabReset = false;
            selectTab(DEFAULT_TAB, false, false);
        }
        processPendingHostClick();
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keys must match those read in onCreate. The pending click is saved so it survives
        // recreation before it is handled.
        state.putInt("active_tab", activeTab);
        state.putString("last_push_click", lastClickMessage);
        if (pendingHostMessage != null)
            state.putString("host_clicked_message",
                    pendingHostMessage.toJson().toString());
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!compatible)
            return;
        started = true;
        // The listener stays registered only while started. onStop removes it under the same
        // compatible guard.
        ImFacade.addListener(sessionListener);
    }

    @Override
    public final void onStop() {
        started = false;
        mainHandler.removeCallbacks(startupTask);
        if (compatible)
            ImFacade.removeListener(sessionListener);
        super.onStop();
    }

    /**
     * Pushes a changed user to the cached account, to an open profile page showing that user, and
     * to the IM client when it is the IM's current user.
     */
    public final void updateUser(User user) {
        Session current = account;
        // With no account yet, nothing is cached, but the profile and IM updates still run.
        if (current != null)
            account = new Session(user, current.appName);
        Fragment fragment = fragmentManager().findFragmentById(
                2131361991);
        if (fragment instanceof ProfileFragment) {
            ProfileFragment profileFragment = (ProfileFragment) fragment;
            User shownUser = profileFragment.profile;
            if (shownUser != null && !profileFragment.saving
                    && shownUser.userId.equals(user.userId)) {
                // The arguments are updated too, so a recreated fragment shows the new values.
                BaseBundle arguments = profileFragment.getArguments();
                if (arguments != null) {
                    arguments.putString("user_id", user.userId);
                    arguments.putString("username", user.username);
                    arguments.putString("nickname", user.nickname);
                    arguments.putString("avatar", user.avatar);
                    arguments.putString("signature", user.signature);
                }
                // This is an identity comparison: passing the same User object again leaves
                // profileVersion unchanged.
                if (profileFragment.profile != user) {
                    profileFragment.profile = user;
                    profileFragment.requestVersion++;
                    if (profileFragment.getView() != null) {
                        profileFragment.updateViews();
                    }
                }
            }
        }
        if (CompatHelper.imReady &&
                user.userId.equals(ImFacade.getCurrentUserId())) {
            User identity = new User(
                    user.userId,
                    user.username,
                    user.nickname,
                    user.avatar,
                    user.signature);
            ResponseFrame callback = new ResponseFrame(1);
            SdkRuntime connection;
            // The connection is read under the ImFacade lock. When it is null, the update is
            // posted to the main-thread executor instead.
            synchronized (ImFacade.class) {
                connection = ImFacade.instance;
            }
            if (connection == null) {
                MainThreadExecutor.mainThread.runOnMainThread(new CurrentUserUpdater(callback));
            } else {
                ((ChatClient) connection.fourth).updateCurrentUser(identity, callback);
            }
        }
    }

    /**
     * Pending work is cleared before leaving. CLEAR_TASK with NEW_TASK empties the task, so Back
     * cannot return here.
     */
    public final void logout() {
        pendingHostMessage = null;
        pendingContentRefresh = false;
        created = false;
        mainHandler.removeCallbacks(startupTask);
        CompatHelper.resetFlags();
        ImFacade.reset();
        LoginSessionManager
                .getInstance(this)
                .messageStore
                .unbindLater();
        startActivity(
                new Intent(this, LoginActivity.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * 处理主界面打开期间收到的宿主点击事件。
     */
    public final void processPendingHostClick() {
        // Returns without consuming the message unless resumed, no click is in progress, and IM is
        // ready for currentUserId.
        if (!resumed || pendingHostMessage == null ||
                handlingHostClick || !CompatHelper.imReady ||
                !currentUserId.equals(ImFacade.getCurrentUserId()))
            return;
        // redirectPending keeps a second restore from starting while one is already outstanding.
        if (!CompatHelper.imRestored) {
            if (!redirectPending) {
                redirectPending = true;
                LoginSessionManager.getInstance(this).restoreMessages(
                        new MainUpdateListener(this));
            }
            return;
        }
        PushPayload message = pendingHostMessage;
        PushManager store = LoginSessionManager.getInstance(this).messageStore;
        String targetId = (String) message.targetId;
        // The chat opens only when the active conversation matches the target. A different,
        // non-empty active conversation drops the message. No active one, or an empty id, keeps it
        // for retry.
        if (!store.config.isValid() ||
                !store.config.alias.equals(targetId)) {
            if (store.config.isValid() &&
                    !store.config.alias.isEmpty()) {
                pendingHostMessage = null;
            }
            return;
        }

        // Set before opening, so calls made in the meantime return early.
        handlingHostClick = true;
        CallbackWrapper callback = new CallbackWrapper(this, 2, message);

        // An empty messageId opens the conversation without jumping to a message.
        if (((String) message.messageId).isEmpty())
            ShareHelper.openChatForId(this, (ConversationSpec) message.conversation, null, callback);
        else
            ShareHelper.openChatForId(
                    this,
                    (ConversationSpec) message.conversation,
                    (String) message.messageId,
                    callback);
    }

    /**
     * Tab 0 is conversations, 1 is the item list, and any other value is profile. A refresh is
     * only requested when switching into profile from another tab.
     */
    public final void selectTab(
            int tab,
            boolean commitNow,
            boolean refreshProfile) {
        boolean shouldRefresh = refreshProfile && tab == 2
                && activeTab != 2;
        activeTab = tab;
        homeTab.setSelected(tab == DEFAULT_TAB);
        messageTab.setSelected(tab == 1);
        profileTab.setSelected(tab == 2);
        Fragment fragment;
        if (tab == 0) {
            fragment = new ConversationListFragment();
        } else if (tab == 1) {
            fragment = new ItemListFragment();
        } else {
            // account must be non-null whenever the profile tab is selected.
            User user = account.user;
            Bundle arguments = new Bundle();
            arguments.putString("user_id", user.userId);
            arguments.putString("username", user.username);
            arguments.putString("nickname", user.nickname);
            arguments.putString("avatar", user.avatar);
            arguments.putString("signature", user.signature);
            fragment = new ProfileFragment();
            fragment.setArguments(arguments);
        }
        Fragment currentFragment = fragmentManager().findFragmentById(
                2131361991);
        boolean needsSelection;
        if (tab == 0) {
            needsSelection = !(currentFragment instanceof ConversationListFragment);
        } else if (tab == 1) {
            needsSelection = !(currentFragment instanceof ItemListFragment);
        } else {
            needsSelection = !(currentFragment instanceof ProfileFragment);
        }
        // The right fragment type is already shown, so the new instance is discarded and no
        // transaction runs.
        if (!needsSelection) {
            if (shouldRefresh && !created)
                ((ProfileFragment) currentFragment).refreshProfile(true);
            return;
        }
        FragmentTransaction transaction = fragmentManager().beginTransaction();
        transaction.replace(
                2131361991,
                fragment,
                null);
        if (shouldRefresh && !created)
            transaction.runOnCommit(
                    new TaskDispatcher(
                            this, 13, fragment));
        // commitNow executes the change immediately; otherwise the commit is queued.
        if (commitNow) {
            transaction.commitNow();
        } else {
            transaction.commit();
        }
    }

    public final void showMainContent() {
        // While this reports true, the switch is deferred, and onResume retries it through
        // pendingContentRefresh.
        if (fragmentManager().isStateSaved()) {
            pendingContentRefresh = true;
            return;
        }
        pendingContentRefresh = false;
        // Cleared because activeTab already holds the default tab when a reset was pending, and it
        // is re-selected below.
        pendingTabReset = false;
        selectTab(activeTab, true, false);
        placeholderLayout.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    public final void requestStartupData() {
        // Needs both created and started. startupRequested makes this run at most once.
        if (!created || startupRequested || !started)
            return;
        startupRequested = true;
        long startTime = appState.currentGeneration();
        HostApiClient store = appState;
        String userId = currentUserId;
        MultiplexedHandler handler = new MultiplexedHandler(
                this, startTime, 4);
        long taskGeneration = store.currentGeneration();
        store.runAsync(
                handler,
                new SessionTask(
                        store, userId, taskGeneration, 1));
    }

    public static void updateBadge(
            MainActivity activity,
            TextView badge,
            int unreadCount,
            int contentDescriptionRes) {
        // Converts dp to px with rounding: at density 2.75, 18 * 2.75 + 0.5 = 50 px. The same
        // value is the minimum width, so short labels are never narrower than tall.
        int height = (int) (
                18 * activity.getResources()
                        .getDisplayMetrics().density + 0.5f);
        ViewGroup.LayoutParams layout = badge.getLayoutParams();
        layout.height = height;
        badge.setLayoutParams(layout);
        badge.setMinWidth(height);
        int padding = (int) (
                4 * activity.getResources()
                        .getDisplayMetrics().density + 0.5f);
        badge.setPadding(padding, 0, padding, 0);
        // A zero or negative count hides the badge and clears its text and description.
        if (unreadCount <= 0) {
            badge.setText(null);
            badge.setContentDescription(null);
            badge.setVisibility(View.GONE);
            return;
        }
        // 100 and above show "99+", while 99 shows "99". The same label fills the content
        // description format.
        String label = unreadCount >= 100
                ? "99+"
                : Integer.toString(unreadCount);
        badge.setText(label);
        badge.setContentDescription(
                activity.getString(contentDescriptionRes, label));
        badge.setVisibility(View.VISIBLE);
    }
}
