/*
 * Dialog that downloads a file into the media cache, shows progress, and then opens the file with
 * an external viewer. newInstance packs the file details into arguments. onCreate turns them into
 * the download request, onStart registers this dialog as listener and starts the download, and
 * onStop unregisters it. onSession reacts to each state update. The finished flag is shared by
 * onCancel and onSession so that a terminal outcome is handled once and later updates are ignored.
 * When the file cannot be opened, showDetail replaces the given container with an AttachFragment
 * instead.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.auth.PolicyDialogClickListener;
import app.chat2.ArgChecks;
import app.chat2.RecallEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Objects;

public final class FileDownloadDialog extends DialogFragment implements SessionListener {

    /**
     * Bundle keys here must match those read in onCreate; container is a view id, and NO_ID or 0
     * disables the detail fallback.
     */
    public static FileDownloadDialog newInstance(String source, String fileName, String mimeType, int container,
            long fileSize, String scope) {
        FileDownloadDialog d = new FileDownloadDialog();
        Bundle args = new Bundle();
        args.putString("popo.file.open.source", source);
        args.putString("popo.file.open.name", fileName);
        args.putString("popo.file.open.mime", mimeType);
        args.putLong("popo.file.open.size", fileSize);
        args.putString("popo.file.open.scope", scope);
        args.putInt("popo.file.open.container", container);
        d.setArguments(args);
        return d;
    }

    public MediaCacheManager downloader;
    public RecallEvent request;
    public String source, fileName, mimeType, scope;
    public int container;
    public long fileSize;
    public TextView messageView;
    public ProgressBar progressBar;
    public boolean finished;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        // Source, name and scope are required, so a missing argument throws NullPointerException;
        // the MIME type may be null.
        source = Objects.requireNonNull(args.getString("popo.file.open.source"));
        fileName = Objects.requireNonNull(args.getString("popo.file.open.name"));
        mimeType = args.getString("popo.file.open.mime");
        fileSize = args.getLong("popo.file.open.size");
        scope = Objects.requireNonNull(args.getString("popo.file.open.scope"));
        container = args.getInt("popo.file.open.container");
        downloader = MediaCacheManager.get(requireContext());
        request = new RecallEvent(fileSize, scope, source, fileName);
    }

    @Override public final void onStart() {
        super.onStart();
        // Once an outcome has been handled, restarting the fragment must not register again or
        // restart the download.
        if (finished) return;
        downloader.addListener(request, this);
        downloader.start(request);
    }

    @Override public final void onStop() {
        downloader.removeListener(request, this);
        super.onStop();
    }

    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // dpToPx rounds dp times density, e.g. 24 dp at density 2.75 gives 66 px.
        int horizontal = dpToPx(24);
        content.setPadding(horizontal, dpToPx(8), horizontal, 0);

        messageView = new TextView(requireContext());
        messageView.setText(fileName);
        messageView.setTextColor(ContextCompat.getColor(requireContext(), 2131099768));
        messageView.setTextSize(13);
        messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        messageView.setMaxLines(2);
        messageView.setGravity(Gravity.CENTER);
        content.addView(messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Starts indeterminate because the total size is unknown until the first progress update
        // reports one.
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(4));
        progressParams.topMargin = dpToPx(18);
        content.addView(progressBar, progressParams);

        return new AlertDialog.Builder(requireContext())
                .setTitle(2131820862)
                .setView(content)
                .setNegativeButton(2131820722, new PolicyDialogClickListener(2, this))
                .create();
    }

    @Override public final void onCancel(DialogInterface dialog) {
        // Guards against cancelling a download that already finished or was cancelled.
        if (finished) return;
        finished = true;
        downloader.cancel(request);
    }

    @Override public final void onSession(DownloadState state) {
        // Updates that arrive before the views exist or after an outcome are dropped.
        if (finished || messageView == null || progressBar == null) return;
        switch (ArgChecks.ordinal(state.kind)) {
            // This state opens the cached file. Any failure to build the URI or to launch a viewer
            // dismisses the dialog and falls back to the detail screen.
            case 2:
                finished = true;
                File file = downloader.fileFor(request);
                Uri uri;try{uri=FileShareUtils.getFileUri(requireContext(),file);}catch(RuntimeException e){dismiss();showDetail();return;}
                Context context=requireContext();String name=fileName,type=mimeType;Intent intent=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,FileShareUtils.resolveMimeType(context,uri,name,type)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is also set as ClipData so the read grant flag covers it. The result is
                // 1 when a viewer launched, 2 when no activity matched, and 3 for any other
                // runtime error.
                intent.setClipData(ClipData.newRawUri(name,uri));int result;try{context.startActivity(intent);result=1;}catch(ActivityNotFoundException ignored){result=2;}catch(RuntimeException ignored){result=3;}
                dismiss();
                if(result!=1)showDetail();
                break;
            case 3:
                finished = true;
                dismiss();
                showDetail();
                break;
            case 0:
                // This state ends the dialog only when the update is flagged as cancelled;
                // otherwise it is ignored.
                if (state.cancelled) { finished = true; dismiss(); }
                break;
            default: {
                long total = state.totalBytes;
                // A non-positive total cannot produce a percentage, so the bar goes back to
                // indeterminate and the text is not changed.
                if (total <= 0) { progressBar.setIndeterminate(true); break; }
                progressBar.setIndeterminate(false);
                progressBar.setProgress(state.progressPercent());
                messageView.setText(getString(2131820850,
                        Formatter.formatShortFileSize(requireContext(), state.downloadedBytes),
                        Formatter.formatShortFileSize(requireContext(), total)));
            }
        }
    }

    public final void showDetail() {
        // Skips the fallback when the dialog is detached, because the parent fragment manager is
        // only available while it is added.
        if (!isAdded() || container == View.NO_ID || container == 0) return;
        ViewUtils.replaceFragment(getParentFragmentManager(), container,
                AttachFragment.newInstance(fileSize, source, fileName, mimeType, scope),
                "popo-file-detail",
                false);
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

}
