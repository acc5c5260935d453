package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;

/**
 * The one-row adapter placed before a list (contacts, conversations) in a ConcatAdapter: a search
 * bar that hands its taps to the given listener, which opens the unified search.
 */
public final class HeaderRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final View.OnClickListener listener;

    public HeaderRowAdapter(View.OnClickListener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return Long.MIN_VALUE;
    }

    /**
     * A 56dp row holding a rounded 36dp box with the search hint, on the page background.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, ViewUtils.dpToPx(context, 56)));
        row.setPadding(ViewUtils.dpToPx(context, 16), ViewUtils.dpToPx(context, 10), ViewUtils.dpToPx(context, 16), ViewUtils.dpToPx(context, 10));
        row.setBackgroundColor(ContextCompat.getColor(context, R.color.chat_page_background));
        TextView box = new TextView(context);
        box.setGravity(Gravity.CENTER);
        box.setText(R.string.contact_search_hint);
        box.setTextColor(ContextCompat.getColor(context, R.color.chat_text_secondary));
        box.setTextSize(2, 14.0f);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.chat_surface));
        background.setCornerRadius(ViewUtils.dpToPx(context, 8));
        box.setBackground(background);
        box.setClickable(true);
        box.setFocusable(true);
        box.setContentDescription(context.getString(R.string.contact_search_hint));
        row.addView(box, new FrameLayout.LayoutParams(-1, -1));
        return new SimpleViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewGroup) holder.itemView).getChildAt(0).setOnClickListener(listener);
    }
}
