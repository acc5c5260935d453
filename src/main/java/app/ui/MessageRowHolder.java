/*
 * Holds one conversation row built on a SwipeRevealLayout, whose tag carries the row's
 * ConversationViews. showStatus writes a preview made of a coloured prefix followed by the last
 * message's preview text.
 */
package app.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import app.chat2.Conversation;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.melnobex.host.R;

public final class MessageRowHolder extends RecyclerView.ViewHolder {
  public final ConversationViews rowViews;
  public boolean selected;
  public String pendingText;
  public final SwipeRevealLayout holder;

  public MessageRowHolder(SwipeRevealLayout holder) {
    super(holder);
    this.holder = holder;
    // The layout's tag must already be a ConversationViews, or this cast throws.
    rowViews = (ConversationViews) holder.getTag();
  }

  public void showStatus(Context context, String prefix, Conversation item) {
    // Conversation type 2 is passed to previewText as its flag argument.
    var draftPreview = item.type == 2;
    var suffix = ConversationAdapter.previewText(context, item.lastMessage, draftPreview);
    var text = new SpannableStringBuilder(prefix).append(suffix);
    // The prefix span covers 0 to prefix.length and the rest takes the secondary colour. For
    // example, an 8-character prefix spans 0 to 8 and the preview spans 8 to the end.
    text.setSpan(
        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.popo_yellow)), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(
        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.secondary_text)),
        prefix.length(),
        text.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    rowViews.preview.setText(text);
  }
}
