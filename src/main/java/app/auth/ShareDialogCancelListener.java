/*
 * Cancelling the dialog finishes the host activity in every mode. Modes 0 and 1 first cast the
 * host to ShareActivity, so in those modes it must be one or a ClassCastException is thrown.
 */
package app.auth;

import android.content.DialogInterface;

import com.melnobex.host.ShareActivity;

import app.base.BaseActivity;

public final class ShareDialogCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;

    public final BaseActivity host;

    public ShareDialogCancelListener(BaseActivity activity, int mode) {
        this.mode = mode;
        this.host = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        BaseActivity host = this.host;
        switch (mode) {
            case 0:
                ((ShareActivity) host).finish();
                return;
            case 1:
                ((ShareActivity) host).finish();
                return;
            default:
                host.finish();
        }
    }
}
