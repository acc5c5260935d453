package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;

/**
 * One header row above a list: a search box that does not take input itself; a tap runs the
 * given listener (which opens the search page). Put before the list's own adapter in a
 * ConcatAdapter.
 */
public final class ListHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final android.view.View.OnClickListener listener;

    public ListHeaderAdapter(android.view.View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Math.round(12 * density);
        row.setPadding(padding, Math.round(8 * density), padding, Math.round(8 * density));
        TextView box = new TextView(context);
        box.setText(R.string.contact_search_hint);
        box.setGravity(Gravity.CENTER);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        box.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.popo_panel));
        background.setCornerRadius(8 * density);
        box.setBackground(background);
        box.setOnClickListener(listener);
        row.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(36 * density)));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The row shows fixed content; its listener was set when it was created.
    }
}
