/*
 * Supplies the layout, header buttons and crop intent that AvatarEditorActivity asks for. The
 * header's back button runs the cancel handler, its action button runs the save handler and is
 * returned, and picked images go to HostAvatarCropActivity for cropping.
 */
package com.melnobex.host;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageButton;

import app.auth.AvatarRunnableClickListener;
import app.auth.GroupAvatarRunnableClickListener;

import app.ui.AvatarEditorActivity;
import app.ui.FragmentActionRunnable;

public final class AvatarActivity extends AvatarEditorActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final int getLayoutId() {
        return 2131558430;
    }

    @Override
    public final ImageButton createSaveButton(FragmentActionRunnable cancelHandler, FragmentActionRunnable saveHandler) {
        HostPageHeaderView header = findViewById(2131362058);
        header.setBackgroundColor(Color.TRANSPARENT);
        header.getBackButton().setOnClickListener(new AvatarRunnableClickListener(cancelHandler, 0));
        ImageButton saveButton = header.getActionButton();
        saveButton.setOnClickListener(new GroupAvatarRunnableClickListener(saveHandler, 0));
        return saveButton;
    }

    @Override
    public final Intent createEditorIntent(Uri source) {
        // Reading the field loads HostAvatarCropActivity's static state.
        int cropDefault = HostAvatarCropActivity.DEFAULT_VALUE;
        // The read grant passes access to the source content URI, sent as the "source" extra, on
        // to the crop activity.
        return new Intent(this, HostAvatarCropActivity.class)
                .putExtra("source", source)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
