/*
 * Static helpers that connect the host activity to the chat SDK. openChatForId checks a chat id
 * and opens a conversation either on the running client or, when none is running, through a
 * deferred main-thread action. clearActivity resets the registered MainActivity to its default
 * tab, or records through deliverIntentTask that none was registered. openSharePicker accepts only
 * Android share intents and shows ShareFragment over the activity's content.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnobex.host.MainActivity;

import app.auth.CallbackWrapper;
import androidx.fragment.app.FragmentActivity;
import app.chat2.ChatClient;
import app.chat2.ErrorCode;
import app.chat2.ImFacade;
import app.chat2.MainThreadExecutor;
import app.chat2.MainThreadTask;
import app.chat2.ProtocolException;
import app.media.codec.DeferredAction;
import app.conversation.ConversationSpec;
import app.common.SdkRuntime;

import java.lang.ref.WeakReference;
import java.util.Objects;

public abstract class ShareHelper {
    /**
     * Written under the ShareHelper lock by clearActivity: true when no activity was registered at
     * that moment.
     */
    public static boolean deliverIntentTask;
    /**
     * A weak reference, so holding the registration does not keep the activity alive; it starts
     * out empty.
     */
    public static WeakReference registeredActivity = new WeakReference<>(null);

    public static void openChatForId(
            final MainActivity activity,
            final ConversationSpec conversationSpec,
            final String chatId,
            final CallbackWrapper callbackWrapper) {
        // A null chatId skips validation and is passed on unchanged.
        if (chatId != null) {
            // An id is a decimal number of at most 20 digits, not zero and without a leading zero.
            boolean valid = false;
            // Examples: "123" passes; "0", "0123", "12a" and any 21-digit string fail.
            if (!chatId.isEmpty() && chatId.length() <= 20 && !"0".equals(chatId)
                    && (chatId.length() <= 1 || chatId.charAt(0) != '0')) {
                valid = true;
                for (int index = 0; index < chatId.length(); ++index) {
                    final char digit = chatId.charAt(index);
                    if (digit < '0' || digit > '9') {
                        valid = false;
                        break;
                    }
                }
            }
            if (!valid) {
                // An invalid id is reported by posting the task to the UI thread; no request is
                // sent.
                activity.runOnUiThread(new MainThreadTask(18, callbackWrapper));
                return;
            }
        }
        final OpenChatRequest holder = new OpenChatRequest(activity, callbackWrapper, chatId);
        final SdkRuntime current;
        // The facade instance is read under the ImFacade class lock and then used outside it.
        synchronized (ImFacade.class) {
            current = ImFacade.instance;
        }
        if (current == null) {
            // Without a running instance, the request is wrapped in a DeferredAction and run on
            // the main thread instead of going to a client.
            MainThreadExecutor.mainThread.runOnMainThread(new DeferredAction(25, holder));
        }
        else {
            ((ChatClient) current.fourth).openConversation(conversationSpec, holder);
        }
    }

    public static void clearActivity() {
        final ShareMarker host;
        synchronized (ShareHelper.class) {
            // The registered object must be a MainActivity, since it is cast first to ShareMarker
            // and then to MainActivity.
            host = (ShareMarker) registeredActivity.get();
            deliverIntentTask = (host == null);
        }
        // Only the read and the flag update happen under the lock; the tab reset happens after the
        // lock is released.
        if (host != null) {
            final MainActivity mainActivity = (MainActivity) host;
            mainActivity.activeTab = MainActivity.DEFAULT_TAB;
            mainActivity.pendingTabReset = true;
        }
    }

    public static void openSharePicker(FragmentActivity host, Intent shareIntent) throws ProtocolException {
        // Null arguments fail with a NullPointerException naming the parameter, before any other
        // work.
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(shareIntent, "shareIntent");
        final String action = shareIntent.getAction();
        // Only SEND and SEND_MULTIPLE intents are accepted; anything else, including a null
        // action, becomes an INVALID_ARGUMENT ProtocolException.
        if (!"android.intent.action.SEND".equals(action) && !"android.intent.action.SEND_MULTIPLE".equals(action)) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT,
                    "The intent is not an Android share request");
        }
        try {
            final FragmentManager manager = host.getSupportFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();
            final Fragment fragment = new ShareFragment();
            final Bundle arguments = new Bundle();
            // The fragment gets its own Intent copy in its arguments, under the key
            // "im.share.intent".
            arguments.putParcelable("im.share.intent", new Intent(shareIntent));
            fragment.setArguments(arguments);
            // The fragment is added on top of the activity's root content view, with no tag and no
            // back-stack entry.
            transaction.add(android.R.id.content, fragment, null);
            transaction.commit();
        }
        catch (final RuntimeException e) {
            throw new ProtocolException(ErrorCode.INTERNAL_ERROR,
                    "Unable to open the system-share recipient picker", e, 0);
        }
    }
}
