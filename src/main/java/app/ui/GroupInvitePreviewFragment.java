package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat2.ChatClient;
import app.chat2.GroupInviteQr;
import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.ReleasableHandle;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.util.Preconditions;
import androidx.fragment.app.Fragment;

import com.melnobex.host.R;

import com.melnobex.sdk.ui.AvatarView;
import com.melnobex.sdk.ui.PageHeaderView;


import java.util.Objects;
import java.util.UUID;

/**
 * Shows a preview of the group invitation in the payload argument and offers to join it.
 */
public final class GroupInvitePreviewFragment extends Fragment {
    private static final String REQUEST_ID_KEY =
            "popo.group-invite.request-id";
    public View contentView;
    public StateView stateController;
    public ProgressBar progressBar;
    public TextView messageText;
    public TextView titleText;
    public TextView joinButton;
    public TextView retryView;
    public AvatarView avatarView;
    public TextView nameText;
    public TextView memberCountText;
    public TextView typeText;
    public View joinButtonContainer;
    public ReleasableHandle previewCall;
    public String payload;
    public String requestId;
    public GroupInviteQr invitePreview;
    public boolean joinPending;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.olm_message_item, parent, false);
    }

    @Override
    public final void onViewCreated(View sourceContent, Bundle state) {
        ViewUtils.applyWindowInsetPadding(sourceContent, R.color.zxing_transparent,
                R.color.zxing_transparent, false);
        payload = getArguments() == null
                ? null : getArguments().getString("popo.group-invite.payload");
        // The request id is restored from saved state (written in J), so it stays stable across
        // recreation. A new "gqr:" id is made only on a fresh start.
        requestId = state == null
                ? null : state.getString(REQUEST_ID_KEY);
        if (requestId == null) {
            requestId = "gqr:" + UUID.randomUUID();
        }
        contentView = sourceContent.findViewById(R.id.editor_action_container);
        joinButtonContainer = sourceContent.findViewById(
                R.id.replace_chat_notification);
        stateController = new StateView(joinButtonContainer);
        progressBar = sourceContent.findViewById(R.id.emotion_upload_index);
        titleText = sourceContent.findViewById(R.id.emotion_xg);
        messageText = sourceContent.findViewById(R.id.emotion_wf);
        retryView = sourceContent.findViewById(R.id.emotion_yq);
        avatarView = sourceContent.findViewById(R.id.edit_text);
        // A radius of 5 dp in pixels, e.g. 15 px at density 3. It is applied to every avatar layer
        // so they match.
        float radius = 5f * avatarView.getResources()
                .getDisplayMetrics().density;
        avatarView.cornerRadiusOverride = radius;
        avatarView.cornerRadius = radius;
        avatarView.textBackground.setCornerRadius(radius);
        avatarView.imageBackground.setCornerRadius(radius);
        Drawable drawable = avatarView.imageView.getDrawable();
        if (drawable instanceof RoundedBitmapDrawable) {
            ((RoundedBitmapDrawable) drawable).setCornerRadius(radius);
        }
        // Unit 2 is sp, so the initials are 14 sp.
        avatarView.initialsView.setTextSize(2, 14.0f);
        nameText = sourceContent.findViewById(R.id.group_avatar);
        Context context = nameText.getContext();
        Typeface typeface = nameText.getTypeface();
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // validates the weight range
        Preconditions.checkArgumentInRange(600, 1, 1000, "weight");
        nameText.setTypeface(TypefaceCompat.create(context,
                typeface == null ? Typeface.DEFAULT : typeface, 600, false));
        memberCountText = sourceContent.findViewById(R.id.group_announcement);
        typeText = sourceContent.findViewById(R.id.email);
        joinButton = sourceContent.findViewById(R.id.et_items);
        PageHeaderView header =
                sourceContent.findViewById(R.id.empty_result);
        header.setBackgroundResource(R.color.zxing_transparent);
        header.setBottomDividerVisible(false);
        header.getBackButton().setOnClickListener(
                new ActionClickListener11(this, 0));
        retryView.setOnClickListener(
                new ActionClickListener11(this, 1));
        joinButton.setOnClickListener(
                new ActionClickListener11(this, 2));
    }

    /**
     * A preview kept from an earlier load is shown again without a new request.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (invitePreview == null) {
            loadPreview();
        } else {
            showPreview(invitePreview);
        }
    }

    /**
     * Closes the in-flight preview call so its reply is not awaited after stop. It also resets
     * joinPending.
     */
    @Override
    public final void onStop() {
        ReleasableHandle call = previewCall;
        previewCall = null;
        if (call != null) call.close();
        joinPending = false;
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(Bundle output) {
        output.putString(REQUEST_ID_KEY, requestId);
    }

    @Override
    public final void onDestroyView() {
        contentView = null;
        if (stateController != null) stateController.release();
        stateController = null;
        progressBar = null;
        messageText = null;
        titleText = null;
        joinButton = null;
        retryView = null;
        avatarView = null;
        typeText = null;
        memberCountText = null;
        nameText = null;
        super.onDestroyView();
    }

    /**
     * Closes any earlier call first, so at most one preview request is open.
     */
    public final void loadPreview() {
        ReleasableHandle call = previewCall;
        previewCall = null;
        if (call != null) call.close();
        if (payload == null) {
            showError(R.string.archive_error_invalid_qr);
            return;
        }
        // A malformed payload shows the invalid-QR error before the UI ever enters the loading
        // state.
        try {
            GroupInviteQr.parseInviteToken(payload);
        } catch (ProtocolException e) {
            showError(R.string.archive_error_invalid_qr);
            return;
        }
        // With no view, the UI update is skipped but the request is still sent.
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            titleText.setText(R.string.get_public_group_preview_success);
            messageText.setText(R.string.get_public_group_preview_error);
            retryView.setVisibility(View.GONE);
            stateController.showLoading();
        }
        try {
            String code = payload;
            TypedDelegate callback = new TypedDelegate(0, this);
            Objects.requireNonNull(code, "payload");
            ChatClient client = ImFacade.requireSession("previewing a group invitation");
            GroupInviteQr.parseInviteToken(code);
            previewCall = client.requestGroupInvite(2, code, null, callback);
        } catch (ProtocolException | IllegalArgumentException e) {
            showError(2131821037);
        }
    }

    public final void showPreview(GroupInviteQr preview) {
        // Does nothing without a view. The preview stays in invitePreview and is shown again on
        // the next K.
        if (contentView == null) return;
        stateController.showContent();
        contentView.setVisibility(View.VISIBLE);
        avatarView.setAvatar(preview.groupName, preview.avatarUrl);
        nameText.setText(preview.groupName);
        memberCountText.setText(getString(
                R.string.melnobex_add_contact_tip_m,
                preview.memberCount));
        boolean pending = preview.isPending;
        boolean approval = preview.requiresApproval;
        boolean member = preview.isMember;
        boolean canJoin = preview.canJoin;
        // Label precedence: member, then pending, then unable to join, then approval, else the last text.
        typeText.setText(member
                ? R.string.contact_detail_location
                : pending
                ? R.string.details_content_description
                : !canJoin
                ? R.string.title_contacts2
                : approval
                ? R.string.call_log_call_type_outgoing_missed
                : R.string.title_language);
        // The same flag sets the background and the enabled state. The button is also off while a
        // join is pending.
        boolean disabled = !member && !canJoin;
        joinButton.setBackgroundResource(disabled
                ? R.drawable.navigation_contacts
                : R.drawable.navigation_archive);
        // While a join is pending, the label depends only on whether joining needs approval.
        joinButton.setText(joinPending ? approval
                ? R.string.audioCallStatusInProgress
                : R.string.avatar_failed_message
                : member
                ? R.string.disconnected_by_login
                : pending ? R.string.country_title
                : approval ? R.string.call_in_progress
                : canJoin ? R.string.invalid_qr
                : R.string.item_mine_group);
        joinButton.setEnabled(!joinPending && !disabled);
    }

    public final void showError(int message) {
        // Does nothing without a view. The retry view is shown with the error.
        if (contentView == null) return;
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        titleText.setText(R.string.common_common_cancel_button);
        messageText.setText(message);
        retryView.setVisibility(View.VISIBLE);
        stateController.showError();
    }
}
