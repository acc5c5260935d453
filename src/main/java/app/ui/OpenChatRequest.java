package app.ui;

import com.melnobex.host.MainActivity;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import app.auth.CallbackWrapper;
import app.chat2.Conversation;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;

/**
 * Opening a chat from outside the app (a notification, a push click): told by the IM client which
 * conversation the address resolved to, it starts the chat screen over the main activity (at
 * message `chatId` when one was given), then tells `callback` the outcome (null on success).
 */
public final class OpenChatRequest implements ResultCallback3 {
    public final MainActivity activity;
    public final CallbackWrapper callback;
    public final String chatId;

    public OpenChatRequest(MainActivity activity, CallbackWrapper callback, String chatId) {
        this.activity = activity;
        this.callback = callback;
        this.chatId = chatId;
    }

    @Override
    public void onResult(Object result) {
        Conversation conversation = (Conversation) result;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.startActivity(
                    PopoNavigationActivity.conversationIntent(activity, conversation.conversationId, chatId));
        }
        callback.onError(null);
    }

    @Override
    public void onFailure(ProtocolException error) {
        callback.onError(error);
    }
}
