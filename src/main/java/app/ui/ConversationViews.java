package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnobex.sdk.ui.AvatarView;

/**
 * The child views of one conversation row, built in code by ConversationAdapter and kept as the
 * swipe row's tag. Fields in constructor order.
 */
public final class ConversationViews {
    /** Row content (tap opens the chat, long press the row menu). */
    public final FrameLayout a;
    public final AvatarView b;
    /** Conversation name. */
    public final TextView c;
    /** Last-message preview (with draft, @ or announcement prefix). */
    public final TextView d;
    /** Time of the last message. */
    public final TextView e;
    /** Unread badge. */
    public final TextView f;
    /** Mute icon. */
    public final ImageView g;
    /** Swipe actions: pin / unpin, read / unread, delete. */
    public final TextView h;
    public final TextView i;
    public final TextView j;
    /** Bottom divider. */
    public final View k;
    /** The preview line (d), under the name the row holder uses. */
    public final TextView preview;

    public ConversationViews(FrameLayout a, AvatarView b, TextView c, TextView d, TextView e,
            TextView f, ImageView g, TextView h, TextView i, TextView j, View k) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.preview = d;
    }
}
