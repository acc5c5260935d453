/*
 * Handles button presses for three dialogs, chosen by mode. Rejecting the privacy policy tears
 * down push, analytics consent, SDK state and the login session, then restarts MainActivity. The
 * attachment dialog opens the file in an external viewer and reports how that went. The download
 * dialog cancels its request at most once.
 */
package app.auth;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnobex.host.MainActivity;
import com.melnobex.host.PrivacyPolicyActivity;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;

import app.chat2.ImFacade;
import app.compat.CompatHelper;
import app.media.codec.EnableCallback;

import app.ui.FileDownloadDialog;
import app.ui.FileShareUtils;
import app.ui.AttachFragment;

/**
 * One listener type is shared by several dialogs. mode picks the branch and the type target is
 * cast to: 0 is PrivacyPolicyActivity, 1 is AttachFragment, and any other value is
 * FileDownloadDialog.
 */
public final class PolicyDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final Object target;

    public PolicyDialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (this.mode) {
            case 0:
                {
                    // Privacy policy rejected: drop push, analytics consent and the login session
                    PrivacyPolicyActivity activity = (PrivacyPolicyActivity) target;
                    LoginSessionManager manager = LoginSessionManager.getInstance(activity);
                    // Push is unbound first; then the agent, if one exists, is disabled with an
                    // EnableCallback.
                    PushManager pushManager = manager.messageStore;
                    pushManager.unbindLater();
                    PushAgent pushAgent = pushManager.agent;
                    if (pushAgent != null) {
                        pushAgent.disable(new EnableCallback(29));
                    }
                    // Reports the policy as not granted for the push manager's application.
                    UMConfigure.submitPolicyGrantResult(pushManager.app, false);
                    CompatHelper.resetFlags();
                    ImFacade.reset();
                    manager.sessionStore.clearSession();
                    // Mode 0 is MODE_PRIVATE; the stored accepted-version entry is removed and
                    // apply writes the change asynchronously.
                    activity.getSharedPreferences("host_privacy", 0).edit().remove("xiaomi_accepted_version").apply();
                    Intent intent = new Intent(activity, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops the existing task so MainActivity starts
                    // fresh, and finish also closes this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return;
                }
            case 1:
                {
                    // Result passed to showOpenResult: 1 when the viewer started, 2 when no
                    // activity handles the intent, and 3 for any other runtime failure.
                    int result = 1;
                    AttachFragment fragment = (AttachFragment) target;
                    Uri uri = fragment.resolveUri();
                    // If no URI can be resolved, nothing is launched and no result is shown.
                    if (uri != null) {
                        Context context = fragment.requireContext();
                        String fileName = fragment.fileName;
                        String mimeType = fragment.mimeType;
                        // The MIME type comes from FileShareUtils, using the URI, the file name
                        // and the fragment's stored type.
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, FileShareUtils.resolveMimeType(context, uri, fileName, mimeType))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Also placing the URI in ClipData lets the read-permission grant reach
                        // the viewer through the clip data.
                        intent.setClipData(ClipData.newRawUri(fileName, uri));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            result = 2;
                        } catch (RuntimeException e) {
                            result = 3;
                        }
                        fragment.showOpenResult(result, false);
                    }
                    return;
                }
            default:
                {
                    FileDownloadDialog downloadDialog = (FileDownloadDialog) target;
                    // finished is set before cancel, so repeated clicks, or a dialog that has
                    // already finished, do not cancel the request a second time.
                    if (!downloadDialog.finished) {
                        downloadDialog.finished = true;
                        downloadDialog.downloader.cancel(downloadDialog.request);
                    }
                    return;
                }
        }
    }
}
