/*
 * Hosts the group-avatar editor page for the group named in the "popo.group-avatar.id" extra.
 * onCreate finishes at once when that id is missing or empty. Otherwise it opens a group info
 * session and registers a listener on it, and it shows a toast and finishes if opening throws.
 * onDestroy closes that session. createSaveButton styles the page header and connects its back and
 * check buttons to the runnables it is given. createEditorIntent forwards the chosen image and the
 * same group id to PopoGroupAvatarCropActivity.
 */
package com.melnobex.sdk.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import app.auth.AvatarRunnableClickListener;
import app.auth.GroupAvatarRunnableClickListener;

import app.chat2.GroupProfileSession;
import app.chat2.ProtocolException;
import app.chat2.ImFacade;

import app.ui.DataCallbackDispatcher;
import app.ui.FragmentActionRunnable;
import app.ui.AvatarEditorActivity;

public final class PopoGroupAvatarActivity extends AvatarEditorActivity {
    public static final int DEFAULT_STATE;
    public GroupProfileSession pendingRequest;
    public boolean finishOnBack;
    public String nickname;
    public String avatar;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nickname = getIntent().getStringExtra("nickname");
        avatar = getIntent().getStringExtra("avatar");
        String groupId = getIntent().getStringExtra("popo.group-avatar.id");
        if (groupId == null || groupId.isEmpty()) {
            finish();
            return;
        }
        try {
            pendingRequest = ImFacade.openGroupInfo(groupId);
            pendingRequest.addListener(new DataCallbackDispatcher(2, this));
        } catch (ProtocolException e) {
            Toast.makeText(this, 2131821129, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // Null when onCreate returned early or the session could not be opened.
        if (pendingRequest != null) {
            pendingRequest.close();
        }
        super.onDestroy();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.popo_group_avatar_page;
    }

    @Override
    public final boolean canOpenEditor() {
        // Returns finishOnBack, which stays false until something sets it.
        return finishOnBack;
    }

    @Override
    public final ImageButton createSaveButton(FragmentActionRunnable onBack,
                                              FragmentActionRunnable onSave) {
        // The header is restyled for the dark page: transparent background, no divider, and light
        // grey title and back tint.
        PageHeaderView header = findViewById(R.id.popo_group_avatar_header);
        header.setBackgroundColor(Color.TRANSPARENT);
        header.setBottomDividerVisible(false);
        header.setTitle(R.string.popo_group_avatar);
        header.getTitleView().setTextColor(Color.rgb(205, 205, 205));
        header.getBackButton().setImageTintList(ColorStateList.valueOf(Color.rgb(234, 234, 234)));
        header.getBackButton().setOnClickListener(new AvatarRunnableClickListener(onBack, 1));
        header.setActionIcon(R.drawable.popo_ic_check);
        ImageButton save = header.getActionButton();
        save.setContentDescription(getString(R.string.popo_friend_remark_save));
        save.setOnClickListener(new GroupAvatarRunnableClickListener(onSave, 1));
        return save;
    }

    @Override
    public final Intent createEditorIntent(Uri avatarUri) {
        // The group id is passed on so that the crop activity can open its own session; that
        // activity finishes when the id is absent.
        String groupId = getIntent().getStringExtra("popo.group-avatar.id");
        int cropState = PopoGroupAvatarCropActivity.DEFAULT_STATE;
        return new Intent(this, PopoGroupAvatarCropActivity.class)
                .putExtra("source", avatarUri)
                .addFlags(1)
                .putExtra("popo.group-avatar.id", groupId);
    }
}
