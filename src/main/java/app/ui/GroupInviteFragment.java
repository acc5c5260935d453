/*
 * Fragment that shows a group's invite card, with a header action and a share chooser offering two
 * options. onViewCreated reads the group id from the arguments. onStart requests an invite from
 * the chat session unless an invite and its card bitmap are already held. onStop closes the
 * outstanding request handle. showInvite, showError and the StateView switch the page between
 * loading, content and error. saveAndShare draws the card view into a PNG in the cache directory
 * and hands its file URI to a background DispatchTask.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.UUID;

import app.chat2.MessageActionHandler;
import app.auth.LongClickListener;
import app.chat2.ChatClient;
import app.chat2.ChatSdkDispatcher;
import app.chat2.GroupInviteQr;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.ReleasableHandle;
import app.dispatch.DispatchTask;

public final class GroupInviteFragment extends Fragment {

    /**
     * The bitmap shown in cardImage. It is recycled and cleared in onDestroyView, and while it is
     * missing onStart requests the invite again.
     */
    public Bitmap cardBitmap;
    public View contentView;
    /**
     * Handle of the in-flight invite request. It is closed and cleared before each new request and
     * in onStop, so no more than one request is outstanding.
     */
    public ReleasableHandle pendingRequest;
    public View inviteButton;
    public StateView loadingHelper;
    public TextView statusText;
    public ProgressBar progressBar;
    public AvatarView avatarView;
    public TextView nameText;
    public ImageView cardImage;
    public View cardView;
    public PageHeaderView headerView;
    /**
     * Not cleared in onDestroyView, so a recreated view can reuse it in onStart.
     */
    public GroupInviteQr invite;
    public String groupId;
    public boolean inviteEnabled;
    /**
     * Blocks overlapping saveAndShare runs. It is cleared on a failed save and in onDestroyView.
     */
    public boolean saving;
    public final ActivityResultLauncher resultLauncher;

    public GroupInviteFragment() {
        PermissionRequestContract contract = new PermissionRequestContract();
        // Registering in the constructor meets AndroidX's rule that result launchers be registered
        // before the fragment is created. Results go to an InviteShareHandler for this fragment.
        resultLauncher = registerForActivityResult(contract, new InviteShareHandler(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558466, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Recycling frees the pixel memory at once rather than waiting for collection. The
        // cardImage that displayed the bitmap is dropped in the same pass.
        Bitmap bitmap = cardBitmap;
        if(bitmap != null) {
            bitmap.recycle();
        }

        cardBitmap = null;
        inviteButton = null;
        contentView = null;
        StateView helper = loadingHelper;
        if(helper != null) {
            helper.release();
        }
        loadingHelper = null;
        progressBar = null;
        statusText = null;
        avatarView = null;
        nameText = null;
        cardImage = null;
        cardView = null;
        headerView = null;
        // The view references, flags and bitmap are reset, but invite and groupId are kept for the
        // next view.
        inviteEnabled = false;
        saving = false;
        super.onDestroyView();
    }

    /**
     * Reuses an invite already received; only a missing invite or card bitmap triggers a network
     * request.
     */
    @Override
    public final void onStart() {
        super.onStart();
        GroupInviteQr invite = this.invite;
        if(invite == null || cardBitmap == null) {
            requestInvite();
        } else {
            showInvite(invite);
        }
    }

    @Override
    public final void onStop() {
        ReleasableHandle handle = pendingRequest;
        // The field is cleared before close, so it never refers to a closed handle.
        pendingRequest = null;
        if(handle != null) {
            handle.close();
        }

        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        ViewUtils.applyWindowInsetPadding(view, 2131099764, 2131099764, false);
        BaseBundle args = this.getArguments();
        // groupId stays null when there are no arguments or the key is absent. requestInvite then
        // shows an error instead of sending a request.
        this.groupId = args == null?null:args.getString("popo.group-invite.group-id");
        this.contentView = view.findViewById(2131362170);
        this.inviteButton = view.findViewById(2131362187);
        this.loadingHelper = new StateView(this.inviteButton);
        this.progressBar = (ProgressBar)view.findViewById(2131362185);
        this.statusText = (TextView)view.findViewById(2131362188);
        this.avatarView = (AvatarView)view.findViewById(2131362168);
        this.nameText = (TextView)view.findViewById(2131362172);
        this.cardImage = (ImageView)view.findViewById(2131362186);
        this.cardView = view.findViewById(2131362169);
        this.headerView = (PageHeaderView)view.findViewById(2131362171);
        this.headerView.setBackgroundColor(ContextCompat.getColor(this.requireContext(), 2131099764));
        this.headerView.setBottomDividerVisible(false);
        this.headerView.getBackButton().setOnClickListener(new ListClickHandler((this), 0));
        // The header action stays disabled until showInvite enables it.
        this.headerView.getActionButton().setEnabled(false);
        View.OnClickListener listener = new ListClickHandler((this), 1);
        this.headerView.getActionButton().setOnClickListener(listener);
        this.cardImage.setOnLongClickListener(new LongClickListener(2, this));
        this.inviteButton.setOnClickListener(new ListClickHandler((this), 2));
    }

    /**
     * Draws cardView into a new ARGB_8888 bitmap of the same size, over a solid background colour.
     * Translating by the negative scroll offset puts the visible part at the origin. The method
     * throws while the view is missing or not yet laid out. The caller owns the result;
     * saveAndShare recycles it in its finally block.
     */
    public final Bitmap captureCard() {
        View target = this.cardView;
        if(target != null && target.getWidth() > 0 && target.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(ContextCompat.getColor(this.requireContext(), 2131099764));
            canvas.translate(-target.getScrollX(), -target.getScrollY());
            target.draw(canvas);
            return bitmap;
        } else {
            throw new IllegalStateException("Group invite card is not ready");
        }
    }

    /**
     * Closes any previous request first. A missing or empty id, or no group QR support, leads to
     * an error with inviteButton not clickable. An exception thrown while starting the request
     * leads to a different error with inviteButton clickable.
     */
    public final void requestInvite() {
        ReleasableHandle handle = pendingRequest;
        pendingRequest = null;
        if(handle != null) {
            handle.close();
        }

        String groupId = this.groupId;
        if(groupId != null && !groupId.isEmpty() && ImFacade.canUseGroupQrCode()) {
            // The loading state is shown only while the view exists; the request is sent either
            // way.
            if(contentView != null) {
                // Visibility 8 is GONE and 0 is VISIBLE: the content is hidden and the spinner
                // shown while loading.
                this.contentView.setVisibility(8);
                this.progressBar.setVisibility(0);
                this.statusText.setText(2131821032);
                this.inviteEnabled = false;
                this.inviteButton.setClickable(false);
                this.loadingHelper.showLoading();
            }

            try {
                String requestedId = this.groupId;
                ChatSdkDispatcher callback = new ChatSdkDispatcher(29, this);
                Objects.requireNonNull(requestedId, "groupId");
                ChatClient session = ImFacade.requireSession("issuing a group invitation");
                ChatClient.checkGroupId(requestedId);
                handle = session.requestGroupInvite(1, requestedId, null, callback);
                this.pendingRequest = handle;
            } catch (ProtocolException | IllegalArgumentException e) {
                this.showError(2131821025, true);
            }

        } else {
            this.showError(2131821053, false);
        }
    }

    public final void showInvite(GroupInviteQr invite) {
        // Both the view and the card bitmap must exist, so an invite that arrives before its
        // bitmap is not shown yet.
        if(contentView != null && cardBitmap != null) {
            this.contentView.setVisibility(0);
            this.loadingHelper.showContent();
            this.avatarView.setAvatar(invite.groupName, invite.avatarUrl);
            this.nameText.setText(invite.groupName);
            this.cardImage.setImageBitmap(cardBitmap);
            PageHeaderView header = this.headerView;
            if(header != null) {
                header.getActionButton().setEnabled(true);
            }
        }

    }

    public final void saveAndShare() {
        // Runs only when attached, not already saving, and with both an invite and a card bitmap
        // present.
        if(this.isAdded() && !saving && invite != null && cardBitmap != null) {
            saving = true;
            Context appContext = this.requireContext();
            Bitmap bitmap = null;
            File cacheFile = null;

            // Render the card into a PNG in the cache directory; on failure the file is removed
            try {
                bitmap = this.captureCard();
                File nopic = new File(appContext.getCacheDir(), "sampleapp/group-invites");
                if(!nopic.isDirectory() && !nopic.mkdirs()) {
                    throw new IllegalStateException("Unable to create invite directory");
                }
                // A random UUID with its dashes removed gives a 32-hex-digit name, for example
                // group-invite-<32 hex>.png, so earlier files are never overwritten.
                cacheFile = new File(nopic, "group-invite-" + UUID.randomUUID().toString().replace("-", "") + ".png");
                // Opening with append set to false truncates the file rather than adding to it.
                FileOutputStream stream = new FileOutputStream(cacheFile, false);

                try {
                    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IllegalStateException("Unable to write invitation image");
                    }
                } catch (Throwable error) {
                    // The stream is closed here and any close error is added as suppressed, as
                    // try-with-resources would do, so the write error is the one rethrown.
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }

                stream.close();
            } catch (Exception e) {
                if(cacheFile != null) {
                    cacheFile.delete();
                }

                this.saving = false;
                this.showToast(2131821045);
                return;
            } finally {
                if(bitmap != null) {
                    bitmap.recycle();
                }

            }

            // On success saving stays true. The URI string, the application context and a
            // MessageActionHandler holding the file are passed to a DispatchTask that runs on the
            // background executor.
            Uri uri = Uri.fromFile(cacheFile);
            MessageActionHandler action = new MessageActionHandler((this), 12, cacheFile);
            String uriString = uri.toString();
            Handler mainHandler = ThreadPools.MAIN_HANDLER;
            Context applicationContext = appContext.getApplicationContext();
            DispatchTask task = new DispatchTask(applicationContext, uriString, action, 20);
            ThreadPools.BG_EXECUTOR.execute(task);
        }
    }

    public final void showShareChooser() {
        if(invite != null && cardBitmap != null && this.isAdded()) {
            Context context = this.requireContext();
            // Offers two string-resource options under a title, and InviteShareHandler handles the
            // choice. The sheet is not opened until an invite and its bitmap are loaded.
            ViewUtils.showBottomActionSheet(context, new CharSequence[]{this.getString(2131821044), this.getString(2131821048)}, this.getString(2131820722), new InviteShareHandler((this)));
        }
    }

    /**
     * Does nothing once the view is gone. enableInvite decides whether inviteButton accepts taps
     * after the error is shown.
     */
    public final void showError(int msgId, boolean enableInvite) {
        View popup = contentView;
        if(popup == null) {
            return;

        }

        this.contentView.setVisibility(8);
        this.progressBar.setVisibility(8);
        this.statusText.setText(msgId);
        this.inviteEnabled = enableInvite;
        this.inviteButton.setClickable(enableInvite);
        this.loadingHelper.showError();
    }

    public final void showToast(int msgId) {
        // getContext returns null once the fragment is detached, so late calls are skipped;
        // duration 0 is a short toast.
        if(this.getContext() != null) {
            Toast.makeText(this.getContext(), msgId, 0).show();
        }

    }
}
