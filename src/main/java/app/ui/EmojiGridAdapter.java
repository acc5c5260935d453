package app.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.PopoEmojiPanelView;

/**
 * The cells of the emoji panel: one per entry of ViewUtils.EMOJIS, 46 dp square. A tap inserts the
 * emoji into the chat input (ActionClickListener kind 11, which reaches the chat through the
 * panel's actions).
 */
public final class EmojiGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final PopoEmojiPanelView panelView;

    public EmojiGridAdapter(PopoEmojiPanelView panelView) {
        this.panelView = panelView;
    }

    @Override
    public int getItemCount() {
        return ViewUtils.EMOJIS.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView cell = new TextView(parent.getContext());
        int size = Math.round(46 * parent.getResources().getDisplayMetrics().density);
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        cell.setBackgroundResource(R.drawable.bg_popo_row_press);
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String emoji = ViewUtils.EMOJIS[position];
        TextView cell = (TextView) holder.itemView;
        cell.setText(emoji);
        cell.setContentDescription(emoji);
        cell.setOnClickListener(new ActionClickListener(this, 11, emoji));
    }
}
