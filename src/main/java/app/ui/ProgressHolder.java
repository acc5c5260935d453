/*
 * Pairs a progress bar with its label so one row tag can hold both.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressHolder {
    public final ProgressBar progressBar;

    public final TextView label;

    public ProgressHolder(ProgressBar progressBar, TextView label) {
        this.progressBar = progressBar;
        this.label = label;
    }
}
