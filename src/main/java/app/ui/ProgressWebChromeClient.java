/*
 * Mirrors the WebView's loading progress and page titles into the QrResultFragment that owns it.
 */
package app.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressWebChromeClient extends WebChromeClient {
  public final QrResultFragment host;

  public ProgressWebChromeClient(QrResultFragment host) {
    this.host = host;
  }

  @Override
  public void onProgressChanged(WebView view, int progress) {
    var fragment = host;
    fragment.progressBar.setProgress(progress);
    // The bar hides at 100 and shows for any lower progress.
    fragment.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onReceivedTitle(WebView view, String title) {
    var resolved = title == null ? "" : title.trim();
    // Blank titles, and titles equal to the originally scanned value, leave the current title text
    // unchanged.
    if (!resolved.isEmpty() && !host.originalValue.equals(resolved)) {
      host.titleView.setText(resolved);
    }
  }
}
