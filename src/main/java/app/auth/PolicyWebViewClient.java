/*
 * WebView client shared by the privacy policy page (mode 0) and the QR result page (mode 1). In
 * mode 0, PrivacyPolicyActivity decides every navigation. In other modes, only conversation links
 * load inside the WebView, and mode 1 also drives a progress bar and a subtitle.
 */
package app.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnobex.host.PrivacyPolicyActivity;

import app.link.ConversationSpec;

import app.ui.QrResultFragment;

public final class PolicyWebViewClient extends WebViewClient {

    public final int mode;

    public final Object target;

    public PolicyWebViewClient(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mode == 0) {
            return PrivacyPolicyActivity.handleUrl((PrivacyPolicyActivity) target, Uri.parse(url));
        }
        // Returning true stops the WebView, so a null URL, or one that ConversationSpec does not
        // match, is not loaded; a matching link loads in place.
        return url == null || !ConversationSpec.matches(url);
    }


    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (mode == 0) {
            return PrivacyPolicyActivity.handleUrl((PrivacyPolicyActivity) target, request.getUrl());
        }
        return !ConversationSpec.matches(request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mode != 1) {
            super.onPageFinished(view, url);
            return;
        }
        QrResultFragment host = (QrResultFragment) target;
        // The bar is hidden only once progress has reached 100.
        if (host.progressBar.getProgress() >= 100) {
            host.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mode != 1) {
            super.onPageStarted(view, url, favicon);
            return;
        }
        QrResultFragment host = (QrResultFragment) target;
        host.progressBar.setVisibility(View.VISIBLE);
        // A matching URL is stored as originalValue, and its parsed display name is shown as the
        // subtitle.
        if (!TextUtils.isEmpty(url) && ConversationSpec.matches(url)) {
            host.originalValue = url;
            host.subtitleView.setText(ConversationSpec.parse(url).getDisplayName());
        }
    }
}
