package app.auth;

import com.melnobex.host.MainActivity;

import app.chat2.UnreadCounts;
import app.chat2.UnreadCountListener;

public final class MainStatsListener implements UnreadCountListener {

    public final MainActivity activity;

    public MainStatsListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 根据未读数更新角标。
     */
    @Override
    public final void onUnreadCount(UnreadCounts unreadCount) {
        PushManager pushManager = LoginSessionManager.getInstance(activity).messageStore;
        int newMessageCount = unreadCount.messages;
        int friendRequestCount = unreadCount.notices;
        // 设置未读消息总数
        int total = Math.min(100, newMessageCount + friendRequestCount);
        pushManager.runOnMainThread(new FocusChangeTask(pushManager, total, 0));
        MainActivity.updateBadge(activity, activity.unreadBadge, unreadCount.messages,
                2131820599);
        MainActivity.updateBadge(activity, activity.messageBadge, friendRequestCount,
                2131820597);
    }
}
