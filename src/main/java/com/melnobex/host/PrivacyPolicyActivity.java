/*
 * Displays a privacy page bundled in the app's assets in a WebView that has JavaScript, file
 * access, content access and network loads turned off. The optional "document" extra is added as a
 * fragment anchor to the asset URL. handleUrl returns false only for file URIs and sends https,
 * mailto and tel links to an outside app. The WebView is destroyed in onDestroy.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import app.auth.PrivacyConsent;
import android.view.View;
import android.webkit.WebView;

import app.base.BaseActivity;

import app.auth.PrivacyPolicyClickListener;
import app.auth.PolicyWebViewClient;

public final class PrivacyPolicyActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;
    public WebView policyWebView;

    public static boolean handleUrl(
            PrivacyPolicyActivity activity,
            Uri uri) {
        // getScheme can return null for a relative URI; such a URI matches no branch and falls
        // through to true without starting anything.
        if ("file".equals(uri.getScheme()))
            return false;
        if ("https".equals(uri.getScheme()) ||
                "mailto".equals(uri.getScheme()) ||
                "tel".equals(uri.getScheme())) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, uri);
            try {
                // If no installed app handles the link, the exception is swallowed and the method
                // still returns true.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        WindowStyle.applyWindowColor(this, 2131099721);
        setContentView(2131558438);
        HostPageHeaderView header = findViewById(2131362393);
        WindowStyle.applyHeaderInsets(findViewById(2131362395), header);
        header.getBackButton()
                .setOnClickListener(new PrivacyPolicyClickListener(this, 0));
        String document = getIntent().getStringExtra("document");
        findViewById(2131362394).setVisibility(View.GONE);
        findViewById(2131362390)
                .setOnClickListener(
                        new PrivacyPolicyClickListener(this, 1));
        findViewById(2131362396)
                .setOnClickListener(
                        new PrivacyPolicyClickListener(this, 2));
        View title = findViewById(2131362391);
        title.setVisibility(View.GONE);
        title.setOnClickListener(
                new PrivacyPolicyClickListener(this, 3));
        // The header action text and its listener are only set when consent has already been
        // recorded.
        if (PrivacyConsent.hasConsent(this)) {
            header.setActionText(
                    getString(2131821319));
            header.getActionTextView()
                    .setOnClickListener(
                            new PrivacyPolicyClickListener(this, 4));
        }
        policyWebView = findViewById(2131362392);
        policyWebView.getSettings()
                .setJavaScriptEnabled(false);
        policyWebView.getSettings()
                .setAllowFileAccess(false);
        policyWebView.getSettings()
                .setAllowContentAccess(false);
        // With network loads blocked, the page can't fetch any remote resources.
        policyWebView.getSettings()
                .setBlockNetworkLoads(true);
        policyWebView.setWebViewClient(
                new PolicyWebViewClient(0, this));
        policyWebView.loadUrl(
                "file:///android_asset/privacy.html" + (document == null ? "" : "#" + document));
    }

    @Override
    public final void onDestroy() {
        if (policyWebView != null) {
            // Releases the WebView's resources; the null check covers a page that was destroyed
            // before onCreate assigned the field.
            policyWebView.destroy();
        }
        super.onDestroy();
    }
}
