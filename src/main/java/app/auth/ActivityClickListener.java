/*
 * Wires a button click to a TextEditActivity: kind 0 closes the activity without submitting, and
 * any other kind calls submit.
 */
package app.auth;

import android.view.View;

import com.melnobex.host.TextEditActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final TextEditActivity activity;
    public final int kind;

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        switch (i) {
            case 0: {
                int flags = TextEditActivity.DEFAULT_FLAG;
                this.activity.finish();
                return;
            }
            default: {
                int flags = TextEditActivity.DEFAULT_FLAG;
                this.activity.submit();
                return;
            }
        }
    }

    /**
     * The kind picks the action at click time, so one class serves both the cancel and the confirm
     * button.
     */
    public ActivityClickListener(TextEditActivity textEditActivity, int kind) {
        this.kind = kind;
        this.activity = textEditActivity;
    }
}
