package app.ui;

import app.chat2.ErrorCode;
import app.chat2.GroupState;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;

import com.melnobex.sdk.ui.PopoGroupAvatarCropActivity;
import com.melnobex.host.R;

/**
 * Result of uploading a cropped group avatar (PopoGroupAvatarCropActivity, kind 14): the new group
 * state's avatar, or the failure, goes to the crop screen's AvatarCropResult. A refused upload
 * (not a manager) gets its own message.
 */
public final class GroupAvatarUploadCallback implements ResultCallback3 {
    public final PopoGroupAvatarCropActivity activity;
    public final AvatarCropResult callback;
    public final int kind;
    public boolean done;

    public GroupAvatarUploadCallback(PopoGroupAvatarCropActivity activity, AvatarCropResult callback, int kind,
            boolean done) {
        this.activity = activity;
        this.callback = callback;
        this.kind = kind;
        this.done = done;
    }

    @Override
    public void onResult(Object result) {
        done = true;
        activity.pendingCallback = null;
        callback.onAccessToken(((GroupState) result).membership.groupIcon);
    }

    @Override
    public void onFailure(ProtocolException error) {
        done = true;
        activity.pendingCallback = null;
        callback.finishAvatarError(activity.getString(error.code == ErrorCode.GROUP_OPERATION_FORBIDDEN
                ? R.string.popo_group_avatar_not_manager : R.string.popo_avatar_crop_failed));
    }
}
