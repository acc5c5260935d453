package app.auth;

import com.melnobex.host.MainActivity;

import app.chat2.PopoUnreadCount;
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
    public final void onUnreadCount(PopoUnreadCount unreadCount) {
        PushManager pushManager = LoginSessionManager.getInstance(activity).pushManager;
        int newMessageCount = unreadCount.conversationCount;
        int friendRequestCount = unreadCount.contactCount;
        // 设置未读消息总数
        int total = Math.min(100, newMessageCount + friendRequestCount);
        pushManager.runTask(new PushTask(pushManager, total, 0));
        MainActivity.updateBadge(activity, activity.messageTabBadge, unreadCount.conversationCount,
                2131820599);
        MainActivity.updateBadge(activity, activity.contactTabBadge, friendRequestCount,
                2131820597);
    }
}
