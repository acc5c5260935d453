/*
 * Hosts a single root fragment chosen by a string destination extra. Static helpers build these
 * intents and validate them, throwing IllegalArgumentException when the destination or a required
 * id is missing. handleIntent either reuses a ConversationFragment already showing the same
 * conversation, or clears the back stack and replaces the root with a new fragment for the
 * destination. isConversation records whether the destination is a conversation, so
 * ShareHelper.clearActivity runs on entry, on recreation and in finish. A NavigationDeferredAction
 * is posted after each resume and run on each root commit. The listeners registered in onCreate
 * are removed in onDestroy.
 */
package com.melnobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseActivity;

import app.chat2.ConversationSession;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.ImFacade;
import app.chat2.Helpers;

import app.ui.UserProfileFragment;
import app.ui.BackStackListener;
import app.ui.ConversationFragment;
import app.ui.UsernameFragment;
import app.ui.FriendPickerFragment;
import app.ui.QrScanFragment;
import app.ui.ShareHelper;
import app.ui.SearchFragment;
import app.ui.TypedDelegate;
import app.ui.GroupListFragment;
import app.ui.NoticeListFragment;
import app.ui.ViewUtils;
import app.ui.NavigationDeferredAction;

import app.chat2.ArgChecks;

public final class PopoNavigationActivity extends BaseActivity {
    public static final int DEFAULT_STATE;
    public NavigationDeferredAction deferredRunnable;
    public boolean isConversation;
    public boolean entered;
    public final BackStackListener backStackListener = new BackStackListener(this);
    public final TypedDelegate fragmentCallbacks = new TypedDelegate(3, this);

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Maps destinations 1 to 8 to their extra names. Any other value reaches throw null and so
     * raises a NullPointerException.
     */
    public static Intent intentForDestination(Context context, int destination) {
        Intent intent = new Intent(context, PopoNavigationActivity.class);
        String name;
        switch (destination) {
            case 1:
                name = "CONVERSATION";
                break;
            case 2:
                name = "UNIFIED_SEARCH";
                break;
            case 3:
                name = "GROUP_CREATE";
                break;
            case 4:
                name = "QR_SCANNER";
                break;
            case 5:
                name = "GROUP_LIST";
                break;
            case 6:
                name = "FRIEND_REQUESTS";
                break;
            case 7:
                name = "FRIEND_PROFILE";
                break;
            case 8:
                name = "FRIEND_SEARCH";
                break;
            default:
                throw null;
        }
        return intent.putExtra("com.melnobex.sdk.ui.extra.DESTINATION", name);
    }

    public static Intent conversationIntent(Context context, String id, String messageId) {
        Intent intent = new Intent(context, PopoNavigationActivity.class)
                .putExtra("com.melnobex.sdk.ui.extra.DESTINATION", "CONVERSATION")
                .putExtra("com.melnobex.sdk.ui.extra.CONVERSATION_ID", id);
        if (messageId != null) {
            intent.putExtra("com.melnobex.sdk.ui.extra.MESSAGE_ID", messageId);
        }
        return intent;
    }

    /**
     * Does nothing if the fragment's activity is finishing or destroyed. The caller is finished
     * only when finish is true and it is a PopoNavigationActivity.
     */
    public static void openConversation(Fragment fragment, String id, String messageId, boolean finish) {
        Activity activity = fragment.requireActivity();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        fragment.startActivity(conversationIntent(activity, id, messageId));
        if (finish && activity instanceof PopoNavigationActivity) {
            activity.finish();
        }
    }

    /**
     * Helpers.parseDestination turns the name back into a number. An absent or empty extra fails
     * as "missing". A name it rejects is rethrown as "invalid", with the cause kept.
     */
    public static int parseDestination(Intent intent) {
        String destination = intent == null ? null : intent.getStringExtra("com.melnobex.sdk.ui.extra.DESTINATION");
        if (destination == null || destination.isEmpty()) {
            throw new IllegalArgumentException("Navigation destination is missing");
        }
        try {
            return Helpers.parseDestination(destination);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Navigation destination is invalid", e);
        }
    }

    public static String requireExtra(Intent intent, String key) {
        String value = intent == null ? null : intent.getStringExtra(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Navigation target is missing");
        }
        return value;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restored from saved state, entered starts true; otherwise it becomes true in
        // onEnterAnimationComplete.
        entered = savedInstanceState != null;
        ViewUtils.applyThemeSystemBars(this);
        FragmentContainerView root = new FragmentContainerView(this);
        root.setId(R.id.popo_navigation_root);
        root.setBackgroundResource(R.color.popo_page);
        setContentView(root);
        fragmentManager().addOnBackStackChangedListener(backStackListener);
        fragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
        // Only a fresh start builds the root fragment. After recreation the FragmentManager
        // restores it, so only isConversation is recomputed.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            isConversation = parseDestination(getIntent()) == 1;
            if (isConversation) {
                ShareHelper.clearActivity();
            }
        }
    }

    @Override
    public final void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        entered = true;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Fragment fragment = fragmentManager().findFragmentById(R.id.popo_navigation_root);
        if (fragment instanceof ConversationFragment) {
            ((ConversationFragment) fragment).onEnterAnimationFinished();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the recreation path in onCreate parse the newest
        // destination.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        scheduleDeferred();
    }

    public final void scheduleDeferred() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        View decor = getWindow().getDecorView();
        // Cancelling the previous action keeps at most one deferred action queued on the decor
        // view.
        if (deferredRunnable != null) {
            decor.removeCallbacks(deferredRunnable);
        }
        deferredRunnable = new NavigationDeferredAction(this, 1);
        // The delay is half of an integer resource value, in milliseconds.
        decor.postDelayed(deferredRunnable, getResources().getInteger(2131427334) / 2L);
    }

    @Override
    public final void onDestroy() {
        fragmentManager().removeOnBackStackChangedListener(backStackListener);
        fragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        // Removed here so the action cannot run after the activity is destroyed.
        if (deferredRunnable != null) {
            getWindow().getDecorView().removeCallbacks(deferredRunnable);
            deferredRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public final void finish() {
        if (isConversation) {
            ShareHelper.clearActivity();
        }
        super.finish();
    }

    public final void handleIntent(Intent intent) {
        int destination = parseDestination(intent);
        isConversation = destination == 1;
        if (isConversation) {
            ShareHelper.clearActivity();
        }
        // A conversation destination must carry a non-empty id, or requireExtra throws. That is
        // why the equals call in the reuse check cannot see null.
        String conversationId = destination == 1
                ? requireExtra(intent, "com.melnobex.sdk.ui.extra.CONVERSATION_ID") : null;
        String messageId = destination == 1 && intent != null
                ? intent.getStringExtra("com.melnobex.sdk.ui.extra.MESSAGE_ID") : null;
        FragmentManager fm = fragmentManager();
        Fragment current = fm.findFragmentById(R.id.popo_navigation_root);
        // Reuse the open conversation when it is the same one and nothing is on the back stack.
        boolean reuse = destination == 1
                && current instanceof ConversationFragment
                && conversationId.equals(((ConversationFragment) current).conversationId)
                && fm.getBackStackEntryCount() == 0;
        if (reuse) {
            ConversationFragment fragment = (ConversationFragment) current;
            // A message target turns off following the latest message and records the id both as
            // the target and as the pending jump.
            if (messageId != null) {
                fragment.setFollowingLatest(false);
                fragment.finishEntry();
                fragment.targetMessageId = messageId;
                fragment.initialMessageHandled = false;
                fragment.pendingJumpId = messageId;
            }
            ConversationSession session = fragment.session;
            // Without a session, loadConversation is called so the fragment can load with the
            // fields just set.
            if (session == null) {
                fragment.loadConversation();
                return;
            }
            boolean success = true;
            try {
                if (messageId == null) {
                    session.refreshMessages();
                } else {
                    session.jumpToMessage(messageId);
                    fragment.pendingJumpId = null;
                }
            } catch (ProtocolException e) {
                ErrorCode code = e.code;
                // success is false for a missing conversation, no login, any category-3 code, or a
                // cancellation with no current user. The banner is shown in every failure case,
                // and this flag is passed along with it.
                success = code != ErrorCode.CONVERSATION_NOT_FOUND
                        && code != ErrorCode.NOT_LOGGED_IN
                        && code.category != 3
                        && !(code == ErrorCode.CANCELLED && ImFacade.getCurrentUserId() == null);
                fragment.showErrorBanner(ConversationFragment.errorMessageRes(e), success);
            }
            return;
        }
        // Popping everything inclusively leaves the new root with an empty back stack. That empty
        // stack is the condition the reuse check depends on for later conversation intents.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setReorderingAllowed(true);
        Fragment fragment;
        switch (ArgChecks.ordinal(destination)) {
            case 0: {
                String targetConversationId = requireExtra(intent,
                        "com.melnobex.sdk.ui.extra.CONVERSATION_ID");
                String initialMessageId = intent == null ? null
                        : intent.getStringExtra("com.melnobex.sdk.ui.extra.MESSAGE_ID");
                fragment = new ConversationFragment();
                Bundle args = new Bundle();
                args.putString("popo.conversation_id", targetConversationId);
                if (initialMessageId != null) {
                    args.putString("popo.message_id", initialMessageId);
                }
                fragment.setArguments(args);
                break;
            }
            case 1:
                fragment = new SearchFragment();
                break;
            case 2:
                fragment = new FriendPickerFragment();
                break;
            case 3:
                fragment = new QrScanFragment();
                break;
            case 4:
                fragment = new GroupListFragment();
                break;
            case 5:
                fragment = new NoticeListFragment();
                break;
            case 6:
                // The profile screen requires a non-empty TARGET_ID extra, and requireExtra throws
                // without one.
                fragment = UserProfileFragment.newInstance(2,
                        requireExtra(intent, "com.melnobex.sdk.ui.extra.TARGET_ID"), null);
                break;
            case 7:
                fragment = new UsernameFragment();
                break;
            default:
                throw new IllegalArgumentException("Unsupported navigation destination");
        }
        transaction.replace(R.id.popo_navigation_root, fragment, "popo-navigation-root");
        // Runs a NavigationDeferredAction after this replacement is committed.
        transaction.runOnCommit(new NavigationDeferredAction(this, 0));
        transaction.commit();
    }
}
