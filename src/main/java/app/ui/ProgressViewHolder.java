/*
 * Immutable pair of a progress bar and its percentage label, kept together for one item.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressViewHolder {
    public final ProgressBar progressBar;
    public final TextView percentView;

    public ProgressViewHolder(ProgressBar progressBar, TextView percentView) {
        this.progressBar = progressBar;
        this.percentView = percentView;
    }
}
