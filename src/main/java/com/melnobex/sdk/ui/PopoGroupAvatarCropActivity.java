/*
 * Crops and uploads a group avatar. onCreate opens a group info session for the id extra and
 * finishes when the id is missing or the open throws. cropImage stores the source file and
 * callback, then passes the session's current state to handleResult. handleResult reports failure,
 * keeps waiting, or moves the file into croppedFile and the callback into pendingCallback before
 * calling updateAvatar. Callback fields are cleared before a callback is invoked, so each stored
 * callback is reported to at most once from here. onDestroy closes the session and deletes any
 * source or cropped file still referenced.
 */
package com.melnobex.sdk.ui;

import app.ui.AvatarCropResult;
import app.ui.GroupAvatarUploadCallback;

import android.os.Bundle;

import java.io.File;

import app.chat2.GroupProfileSession;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.ImFacade;
import app.chat2.GroupState;
import app.chat2.SessionSnapshot;

import app.ui.BaseAvatarCropActivity;
import app.ui.DataCallbackDispatcher;

public final class PopoGroupAvatarCropActivity extends BaseAvatarCropActivity {
    public static final int DEFAULT_STATE;
    public GroupProfileSession avatarRequest;
    public File sourceFile;
    public AvatarCropResult callback;
    public File croppedFile;
    public AvatarCropResult pendingCallback;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String groupId = getIntent().getStringExtra("popo.group-avatar.id");
        if (groupId == null || groupId.isEmpty()) {
            finish();
            return;
        }
        try {
            avatarRequest = ImFacade.openGroupInfo(groupId);
            avatarRequest.addListener(new DataCallbackDispatcher(3, this));
        } catch (ProtocolException e) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        if (avatarRequest != null) {
            avatarRequest.close();
        }
        if (sourceFile != null) {
            sourceFile.delete();
        }
        if (croppedFile != null) {
            croppedFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public final void cropImage(File sourceFile, AvatarCropResult callback) {
        GroupProfileSession request = avatarRequest;
        if (request == null) {
            // The session is null when it could not be opened, so the request fails at once.
            callback.finishAvatarError(getString(R.string.popo_avatar_crop_failed));
            return;
        }
        this.sourceFile = sourceFile;
        this.callback = callback;
        handleResult(request.getState());
    }

    public final void handleResult(SessionSnapshot state) {
        if (!state.isVideo) {
            // A callback whose upload has already started takes precedence over one that is still
            // waiting.
            AvatarCropResult fallback = pendingCallback != null ? pendingCallback : callback;
            pendingCallback = null;
            croppedFile = null;
            callback = null;
            sourceFile = null;
            if (fallback != null) {
                fallback.finishAvatarError(getString(R.string.popo_avatar_crop_failed));
            }
            return;
        }
        // Nothing is queued, or the activity is going away, so there is nothing to act on.
        if (sourceFile == null || isFinishing() || isDestroyed()) {
            return;
        }
        GroupState result = (GroupState) state.payload;
        if (result == null) {
            // With no payload and no reportable error, sourceFile and callback are kept, so a
            // later handleResult call can still continue the request.
            if (state.error != null && !state.isMuted) {
                AvatarCropResult current = callback;
                sourceFile = null;
                callback = null;
                current.finishAvatarError(getString(R.string.popo_avatar_crop_failed));
            }
            return;
        }
        File cropped = sourceFile;
        AvatarCropResult current = callback;
        sourceFile = null;
        callback = null;
        // Kept after the call so that onDestroy can delete the file and the failure path can find
        // pendingCallback.
        croppedFile = cropped;
        pendingCallback = current;
        try {
            avatarRequest.updateAvatar(cropped, new GroupAvatarUploadCallback(this, current, 14, false));
        } catch (ProtocolException e) {
            pendingCallback = null;
            croppedFile = null;
            // A forbidden group operation gets its own not-manager message; any other code gets
            // the generic crop failure.
            current.finishAvatarError(getString(e.code == ErrorCode.GROUP_OPERATION_FORBIDDEN
                    ? R.string.popo_group_avatar_not_manager
                    : R.string.popo_avatar_crop_failed));
        }
    }
}
