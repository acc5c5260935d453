/*
 * Handles QrResultFragment's popup menu: item 1 reloads the web view, item 2 copies the result to
 * the clipboard, and item 3 opens the original value externally. Unhandled items return false.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.Toast;

public final class PageMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final QrResultFragment fragment;

    public PageMenuListener(QrResultFragment qrResultFragment) {
        this.fragment = qrResultFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        QrResultFragment qrResultFragment = this.fragment;
        int itemId = menuItem.getItemId();
        WebView webView = qrResultFragment.webView;
        // With no web view, item 1 fails this test and falls through to checks that match only 2
        // and 3, so it returns false.
        if (itemId != 1 || webView == null) {
            if (menuItem.getItemId() == 2) {
                ClipboardManager clipboardManager = (ClipboardManager) qrResultFragment.requireContext().getSystemService("clipboard");
                if (clipboardManager != null) {
                    // For web results both the clip label and the copied text switch, and
                    // originalValue is copied instead of value.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(qrResultFragment.getString(qrResultFragment.isWebResult ? 2131821214 : 2131821209), qrResultFragment.isWebResult ? qrResultFragment.originalValue : qrResultFragment.value));
                    // A detached fragment has no context, so the toast is skipped while the copy
                    // still happens.
                    if (qrResultFragment.getContext() != null) {
                        Toast.makeText(qrResultFragment.getContext(), 2131821202, 0).show();
                    }
                }
            } else if (menuItem.getItemId() == 3) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(qrResultFragment.originalValue));
                    intent.addCategory("android.intent.category.BROWSABLE");
                    qrResultFragment.startActivity(intent);
                } catch (Exception e) {
                    if (qrResultFragment.getContext() != null) {
                        Toast.makeText(qrResultFragment.getContext(), 2131821212, 0).show();
                    }
                }
            } else {
                return false;
            }
            return true;
        }
        webView.reload();
        return true;
    }
}
