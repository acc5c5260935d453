/*
 * Groups a progress bar and a text label as two final fields set once.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressLabelHolder {

  public final ProgressBar progressBar;

  public final TextView label;

  public ProgressLabelHolder(ProgressBar progress, TextView label) {
    this.progressBar = progress;
    this.label = label;
  }
}
