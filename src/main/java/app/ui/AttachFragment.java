/*
 * Shows one file attachment and lets the user open or share it, taking source URI, name, MIME
 * type, size and scope key from the arguments newInstance writes. onCreate sorts the source by
 * scheme: http and https are remote and get a download entry from MediaCacheManager, while content
 * and file are local and count as ready at once. While started, the fragment listens for download
 * states; each one redraws the status text, progress bar and buttons through updateUi and may run
 * a deferred open or share held in pendingAction. resolveUri turns the source or downloaded file
 * into a URI that openFile and the share path hand to other apps.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.auth.PolicyDialogClickListener;
import app.chat2.ArgChecks;
import app.chat2.RecallEvent;

import com.melnobex.sdk.R;
import com.melnobex.sdk.ui.PageHeaderView;

import java.io.File;
import java.util.Objects;


public final class AttachFragment extends Fragment implements SessionListener {

    /**
     * Argument keys; onCreate reads back exactly the values newInstance stores under them.
     */
    private static final String ARG_SOURCE = "popo.file.source";
    private static final String ARG_NAME = "popo.file.name";
    private static final String ARG_MIME = "popo.file.mime";
    private static final String ARG_SIZE = "popo.file.size";
    private static final String ARG_SCOPE = "popo.file.scope_key";

    /**
     * Outcome codes read by showOpenResult, also compared against the value
     * FileShareUtils.shareFile returns: OPEN_OK shows nothing, the others pick an error message.
     */
    private static final int OPEN_OK = 1;
    private static final int OPEN_NO_APP = 2;
    private static final int OPEN_FAILED = 3;

    /**
     * Source, name and scopeKey must be non-null or onCreate throws; a negative size is shown as
     * an unknown size.
     */
    public static AttachFragment newInstance(long size, String source, String name, String mime, String scopeKey) {
        AttachFragment instance = new AttachFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE, source);
        args.putString(ARG_NAME, name);
        args.putString(ARG_MIME, mime);
        args.putLong(ARG_SIZE, size);
        args.putString(ARG_SCOPE, scopeKey);
        instance.setArguments(args);
        return instance;
    }

    public String source;
    public String fileName;
    public String mimeType;
    public long fileSize;
    /**
     * Set from the URI scheme in onCreate; a source with any other scheme leaves both false, and
     * updateUi then shows error 1.
     */
    public boolean isRemote;
    public boolean isLocal;

    public DownloadState downloadState;
    public MediaCacheManager downloadManager;
    public RecallEvent downloadRequest;
    /**
     * Action waiting for the download to finish: 0 none, 1 open, any other non-zero value share.
     * onSession clears it when it runs it, or on kind 4 or a cancelled state.
     */
    public int pendingAction;

    public PageHeaderView headerView;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button actionButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        String scope;
        source = Objects.requireNonNull(args.getString(ARG_SOURCE), "source");
        fileName = Objects.requireNonNull(args.getString(ARG_NAME), "fileName");
        mimeType = args.getString(ARG_MIME);
        fileSize = args.getLong(ARG_SIZE, 0L);
        scope = Objects.requireNonNull(args.getString(ARG_SCOPE), "scopeKey");
        Uri uri = Uri.parse(source);
        isRemote = "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme());
        isLocal = "content".equalsIgnoreCase(uri.getScheme())
                || "file".equalsIgnoreCase(uri.getScheme());
        if (isRemote) {
            downloadManager = MediaCacheManager.get(requireContext());
            downloadRequest = new RecallEvent(fileSize, scope, source, fileName);
            // The entry lookup and the state read happen under the manager's entries lock, so the
            // state matches the entry that was fetched.
            synchronized (downloadManager.entries) {
                downloadState = downloadManager.refreshState(
                        downloadManager.getOrCreateEntry(downloadRequest));
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        TextView nameText = view.findViewById(R.id.attachmentName);
        TextView sizeText = view.findViewById(R.id.attachmentSize);
        TextView typeText = view.findViewById(R.id.attachmentType);
        ImageView typeIcon = view.findViewById(R.id.attachmentTypeIcon);
        statusText = view.findViewById(R.id.attachmentStatus);
        progressBar = view.findViewById(R.id.attachmentProgress);
        actionButton = view.findViewById(R.id.attachmentAction);
        headerView = view.findViewById(R.id.pageHeader);

        nameText.setText(fileName);
        // Only negative sizes count as unknown; a size of 0 is formatted as zero bytes.
        sizeText.setText(fileSize >= 0L
                ? Formatter.formatShortFileSize(requireContext(), fileSize)
                : getString(R.string.attachment_unknown_size));
        typeText.setText(FileTypes.extensionLabel(fileName));
        typeIcon.setColorFilter(ContextCompat.getColor(requireContext(),
                FileTypes.getFileIcon(fileName)));
        headerView.setTitle("");
        // One listener class serves all three buttons, told apart by kinds 0, 1 and 2.
        headerView.getBackButton().setOnClickListener(new AttachClickListener(this, 0));
        headerView.getActionButton().setOnClickListener(new AttachClickListener(this, 1));
        actionButton.setOnClickListener(new AttachClickListener(this, 2));
        ViewUtils.applyWindowInsetPadding(view, R.color.colorBackground, 0, false);
        updateUi();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A listener is registered only while started, and onStop removes it, so a stopped
        // fragment gets no state updates; local sources have no manager and never register.
        if (downloadManager != null && downloadRequest != null) {
            downloadManager.addListener(downloadRequest, this);
        }
    }

    @Override
    public final void onStop() {
        if (downloadManager != null && downloadRequest != null) {
            downloadManager.removeListener(downloadRequest, this);
        }
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        // Clearing the views makes updateUi return early, because it checks statusText, once the
        // view is gone but the fragment lives on.
        headerView = null;
        statusText = null;
        progressBar = null;
        actionButton = null;
        super.onDestroyView();
    }

    @Override
    public final void onSession(DownloadState state) {
        downloadState = state;
        updateUi();
        int action = pendingAction;
        if (state.kind == 3 && action != 0) {
            pendingAction = 0;
            if (action == 1) {
                openFile();
            } else {
                Uri uri = resolveUri();
                // A null URI means resolveUri already updated the screen, so there is nothing to
                // report here.
                if (uri != null) {
                    showOpenResult(FileShareUtils.shareFile(
                            requireContext(), uri, fileName, mimeType), true);
                }
            }
        } else if (state.kind == 4 || state.cancelled) {
            pendingAction = 0;
        }
    }

    public final void updateUi() {
        // Called before the view exists or after it is destroyed; nothing to draw then.
        if (statusText == null) {
            return;
        }
        if (isLocal) {
            showReady();
            return;
        }
        // A remote source with no state yet, or a source that is neither remote nor local, is
        // shown as error 1.
        if (!isRemote || downloadState == null) {
            showError(1);
            return;
        }
        // The switch uses ArgChecks.ordinal of the kind, so its case numbers are not the raw kind
        // values compared in onSession and canOpen.
        switch (ArgChecks.ordinal(downloadState.kind)) {
            case 2:
                showReady();
                break;
            case 1:
                DownloadState state = downloadState;
                statusText.setVisibility(View.VISIBLE);
                // With a known total, for example 2 MB of 4 MB, the text shows the percent from
                // progressPercent; a total of 0 or less shows plain downloading text and an
                // indeterminate bar.
                statusText.setText(state.totalBytes > 0L
                        ? getString(R.string.attachment_downloading_percent,
                        state.progressPercent())
                        : getString(R.string.attachment_downloading));
                statusText.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.colorOnSurfaceVariant));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(state.totalBytes <= 0L);
                progressBar.setProgress(state.progressPercent());
                actionButton.setEnabled(true);
                // During a download the main button becomes cancel while the header action is
                // dimmed.
                actionButton.setText(R.string.Calling_cancel);
                setActionEnabled(false);
                break;
            case 3:
                showError(downloadState.errorCode);
                break;
            default:
                // Not yet downloaded: a cancelled state shows the pending message, otherwise the
                // status line is hidden and the main button offers open.
                boolean hasMessage = downloadState.cancelled;
                statusText.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
                statusText.setText(hasMessage ? getString(R.string.attachment_download_pending)
                        : "");
                statusText.setTextColor(ContextCompat.getColor(requireContext(),
                        R.color.colorOnSurfaceVariant));
                progressBar.setVisibility(View.GONE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.attachment_open);
                setActionEnabled(true);
                break;
        }
    }

    public final void showError(int errorCode) {
        // Codes map as 2 network, 1 unavailable, 4 storage, anything else the generic failure
        // message.
        int messageId;
        if (errorCode == 2) {
            messageId = R.string.attachment_network_failed;
        } else if (errorCode == 1) {
            messageId = R.string.attachment_unavailable;
        } else if (errorCode == 4) {
            messageId = R.string.attachment_storage_failed;
        } else {
            messageId = R.string.attachment_download_failed;
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(messageId);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorError));
        progressBar.setVisibility(View.GONE);
        // The download button is enabled only for remote sources, so a source that cannot be
        // fetched offers no retry.
        actionButton.setEnabled(isRemote);
        actionButton.setText(R.string.attachment_download);
        setActionEnabled(isRemote);
    }

    public final void showReady() {
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        actionButton.setEnabled(true);
        actionButton.setText(R.string.attachment_open);
        setActionEnabled(true);
    }

    public final void setActionEnabled(boolean enabled) {
        if (headerView == null) {
            return;
        }
        headerView.getActionButton().setEnabled(enabled);
        // Disabled is shown at 0.38 alpha as well as made unclickable.
        headerView.getActionButton().setAlpha(enabled ? 1f : 0.38f);
    }

    public final void openFile() {
        // A file flagged as dangerous first needs confirmation in a dialog; opening only goes on
        // through the positive button's PolicyDialogClickListener.
        if (FileShareUtils.isDangerousFile(fileName, mimeType)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.attachment_unsafe_title)
                    .setMessage(R.string.attachment_unsafe_message)
                    .setNegativeButton(R.string.Main_cancel, null)
                    .setPositiveButton(R.string.attachment_open_anyway,
                            new PolicyDialogClickListener(1, this))
                    .show();
            return;
        }
        Uri uri = resolveUri();
        if (uri == null) {
            return;
        }
        int result;
        Context context = requireContext();
        String name = fileName;
        String mime = mimeType;
        // This local shadows the mimeType field and holds the type FileShareUtils resolves from
        // the URI, name and stored type.
        String mimeType = FileShareUtils.resolveMimeType(context, uri, name, mime);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data carries the URI as well, so the read grant flag covers it for the
        // receiving app.
        intent.setClipData(ClipData.newRawUri(name, uri));
        try {
            context.startActivity(intent);
            result = OPEN_OK;
        } catch (ActivityNotFoundException ignored) {
            result = OPEN_NO_APP;
        } catch (RuntimeException ignored) {
            result = OPEN_FAILED;
        }
        showOpenResult(result, false);
    }

    public final Uri resolveUri() {
        try {
            if (isLocal) {
                Uri local = Uri.parse(source);
                // A file URI goes through FileShareUtils.getFileUri before being handed out; any
                // other local URI is returned unchanged.
                if ("file".equalsIgnoreCase(local.getScheme())) {
                    return FileShareUtils.getFileUri(requireContext(), new File(local.getPath()));
                }
                return local;
            }
            // A remote file can be resolved only after canOpen reports the download complete.
            if (downloadManager == null || downloadRequest == null || !canOpen()) {
                return null;
            }
            File file = downloadManager.fileFor(downloadRequest);
            // If the cached file has vanished, the state is read again and redrawn, and null tells
            // the caller to do nothing.
            if (!file.isFile()) {
                synchronized (downloadManager.entries) {
                    downloadState = downloadManager.refreshState(
                            downloadManager.getOrCreateEntry(downloadRequest));
                }
                updateUi();
                return null;
            }
            return FileShareUtils.getFileUri(requireContext(), file);
        } catch (RuntimeException ignored) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.attachment_storage_failed);
            statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorError));
            return null;
        }
    }

    public final boolean canOpen() {
        // Ready means a local source, or a remote one whose state kind is 3, the same value
        // onSession treats as completion.
        return isLocal || (isRemote && downloadState != null
                && downloadState.kind == 3);
    }

    public final void showOpenResult(int result, boolean afterShare) {
        // afterShare selects share wording for the same two failure codes.
        int messageId;
        if (result == OPEN_OK) {
            return;
        } else if (result == OPEN_NO_APP) {
            messageId = afterShare ? R.string.attachment_share_no_app
                    : R.string.attachment_no_app;
        } else {
            messageId = afterShare ? R.string.attachment_share_failed
                    : R.string.attachment_open_failed;
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(messageId);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorError));
    }

}
