package app.auth;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.melnobex.host.PrivacyPolicyActivity;

import app.base.PrivacyActivity;

/**
 * A clickable text span that opens PrivacyPolicyActivity without a "document" extra, unlike modes
 * 1 and 2 of PrivacyPolicyClickListener.
 */
public final class PrivacyLinkSpan extends ClickableSpan {
    public final PrivacyActivity activity;

    public PrivacyLinkSpan(PrivacyActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PrivacyActivity activity = this.activity;
        int flag = PrivacyPolicyActivity.DEFAULT_FLAG;
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        ((PrivacyActivity)activity).startActivity(intent);
    }
}
