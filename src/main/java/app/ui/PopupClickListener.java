/*
 * Handles clicks through untyped fields that are cast according to kind. Kind 0 opens the video
 * player for a message item, using the conversation fragment for context. Every other kind treats
 * the fields as a view, a popup and a runnable.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import com.melnobex.host.R;

public final class PopupClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public PopupClickListener(Object holder, Object menu, Object sender, int kind) {
        this.kind = kind;
        this.target = holder;
        this.payload = menu;
        this.extra = sender;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                MessageItem item = (MessageItem) this.payload;
                String title = item.videoTitle;
                // A null or empty title falls back to the localized video label, taken from the
                // context in extra.
                if (title == null || title.isEmpty()) {
                    title = ((Context) this.extra).getString(R.string.message_video_label);
                }
                ViewUtils.openVideoPlayer(((ConversationFragment) this.target).requireContext(), item.videoUrl, title);
                return;
            default:
                View self = (View) this.target;
                // A click on a disabled view does nothing; otherwise the popup is dismissed before
                // the action runs.
                if (self.isEnabled()) {
                    ((PopupWindow) this.payload).dismiss();
                    ((Runnable) this.extra).run();
                }
                return;
        }
    }
}
