package app.auth;

import com.melnobex.host.MainActivity;
import app.dispatch.TaskDispatcher;
import com.umeng.message.UmengNotifyClick;
import com.umeng.message.entity.UMessage;

// Dispatches UMeng notification clicks onto the activity's UI thread.

public final class PushNotifyClick extends UmengNotifyClick {

    public final MainActivity activity;

    public PushNotifyClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(UMessage message) {
        if (message == null || !"notification".equals(message.display_type)) {
            return;
        }
        activity.runOnUiThread(new TaskDispatcher(this, 14, message));
    }
}
