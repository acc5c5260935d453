package com.melnobex.host;

import app.chat.ChatSessionHolder;

import codec.Polynomial;

import app.home.sync.HomeSnapshotStore;

import app.auth.HostApiClient;
import app.auth.LoginSessionManager;

import java.io.File;

import app.ui.BaseAvatarCropActivity;

public final class HostAvatarCropActivity extends BaseAvatarCropActivity {
    public static final int DEFAULT_VALUE;

    static {
        // AvatarActivity reads this field to initialize the class before starting it.
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void cropImage(File source, ChatSessionHolder callback) {
        // Uses the application context, so the session lookup holds no reference to this activity.
        HostApiClient client = LoginSessionManager.getInstance(getApplicationContext()).sessionStore;
        HomeSnapshotStore uploadCallback = new HomeSnapshotStore(11, callback);
        client.submit(uploadCallback, new Polynomial(client, source, 23, false));
    }
}
