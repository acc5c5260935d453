/*
 * Shows the result of a QR scan passed in the arguments, either as plain text or as a page in an
 * embedded WebView. onCreate picks web mode only when the arguments say web and the value passes
 * ConversationSpec.matches. onViewCreated then shows the text or configures and loads the WebView.
 * WebView state saved in onSaveInstanceState is restored on recreation instead of reloading.
 * onDestroyView tears the WebView down and drops the view references.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.auth.PolicyWebViewClient;
import app.link.ConversationSpec;

import com.melnobex.host.R;

public final class QrResultFragment extends Fragment {
  public TextView titleView;
  public TextView subtitleView;
  public ProgressBar progressBar;
  public WebView webView;
  public boolean isWebResult;
  /**
   * Never null; it is empty when the argument is missing.
   */
  public String value = "";
  /**
   * ProgressWebChromeClient compares page titles with this unchanged copy.
   */
  public String originalValue = "";

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    var args = getArguments();
    isWebResult = args != null && "web".equals(args.getString("popo.qr_result.kind"));
    var text = args == null ? null : args.getString("popo.qr_result.value");
    value = text == null ? "" : text;
    originalValue = value;
    // A value that does not parse as a link drops back to text mode.
    if (isWebResult && !ConversationSpec.matches(value)) {
      isWebResult = false;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_qr_result, container, false);
  }

  @Override
  public void onDestroyView() {
    if (webView != null) {
      // Stops loading and detaches both clients before destroy. The chrome client reads
      // progressBar and titleView, which are nulled just below.
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
    }
    webView = null;
    progressBar = null;
    subtitleView = null;
    titleView = null;
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    var current = webView;
    // Nothing is saved when the view is already gone.
    if (current == null) {
      return;
    }
    var savedWebState = new Bundle();
    current.saveState(savedWebState);
    outState.putBundle("popo.qr_result.web_view", savedWebState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    ViewUtils.applyWindowInsetPadding(view, 2131099757, 2131099764, false);
    titleView = view.findViewById(R.id.qr_result_title);
    subtitleView = view.findViewById(R.id.qr_result_subtitle);
    progressBar = view.findViewById(R.id.qr_result_progress);
    webView = view.findViewById(R.id.qr_result_webview);
    view.findViewById(R.id.qr_result_back).setOnClickListener(new ActionClickListener3(this, 0));
    view.findViewById(R.id.qr_result_open_external).setOnClickListener(new ActionClickListener3(this, 1));
    if (!isWebResult) {
      titleView.setText(R.string.msg_qrResultText);
      subtitleView.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      webView.setVisibility(View.GONE);
      ((TextView) view.findViewById(R.id.qr_result_text_value)).setText(value);
      view.findViewById(R.id.qr_result_text_scroll).setVisibility(View.VISIBLE);
      return;
    }
    var webState = savedState == null ? null : savedState.getBundle("popo.qr_result.web_view");
    var link = ConversationSpec.parse(value);
    titleView.setText(R.string.msg_qrResultWeb);
    // The subtitle shows the host of the parsed link.
    subtitleView.setText(link.host());
    subtitleView.setVisibility(View.VISIBLE);
    webView.setVisibility(View.VISIBLE);
    var settings = webView.getSettings();
    // JavaScript and DOM storage are on, and file and content access are off. Mixed content is
    // never allowed, and safe browsing is turned on from API 26, where its setter exists.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    if (Build.VERSION.SDK_INT >= 26) {
      settings.setSafeBrowsingEnabled(true);
    }
    webView.setWebViewClient(new PolicyWebViewClient(1, this));
    webView.setWebChromeClient(new ProgressWebChromeClient(this));
    // restoreState returns null when it cannot restore, and the value is then loaded fresh as a
    // URL.
    if (webState == null || webView.restoreState(webState) == null) {
      webView.loadUrl(value);
    }
  }
}
