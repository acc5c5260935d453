/*
 * Carries a progress bar and its status text together so both travel as one unit.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class LoadingViews {
    public final ProgressBar progressBar;
    public final TextView statusText;

    public LoadingViews(ProgressBar progressBar, TextView textView) {
        this.progressBar = progressBar;
        this.statusText = textView;
    }
}
