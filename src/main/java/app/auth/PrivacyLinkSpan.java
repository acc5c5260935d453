/*
 * Makes a span of text act as a link that opens the privacy policy screen from the hosting
 * activity.
 */
package app.auth;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melnobex.host.PrivacyPolicyActivity;

import app.base.BaseActivity;

public final class PrivacyLinkSpan extends ClickableSpan {
    public final BaseActivity activity;

    public PrivacyLinkSpan(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity activity = this.activity;
        int flag = PrivacyPolicyActivity.DEFAULT_FLAG;
        // No document extra is set here, unlike the collected and shared launches in
        // PrivacyPolicyClickListener.
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        ((BaseActivity)activity).startActivity(intent);
    }
}
