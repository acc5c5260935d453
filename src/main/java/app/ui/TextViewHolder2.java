/*
 * Holder whose item view is itself the TextView it exposes.
 */
package app.ui;

import android.widget.TextView;

public final class TextViewHolder2 extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public final TextView textView;
        public TextViewHolder2(TextView itemView) { super(itemView); textView = itemView; }
    }
