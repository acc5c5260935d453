/*
 * Sends the cropped image file through the logged-in session's HostApiClient, with a
 * HomeSnapshotStore wrapping the crop result callback to receive the outcome.
 */
package com.melnobex.host;

import app.ui.AvatarCropResult;

import codec.PairHolder;

import app.home.sync.HomeSnapshotStore;

import app.auth.HostApiClient;
import app.auth.LoginSessionManager;

import java.io.File;

import app.ui.BaseAvatarCropActivity;

public final class HostAvatarCropActivity extends BaseAvatarCropActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void cropImage(File source, AvatarCropResult callback) {
        // The client comes from the application-wide login session, fetched with the application
        // context.
        HostApiClient client = LoginSessionManager.getInstance(getApplicationContext()).sessionStore;
        HomeSnapshotStore uploadCallback = new HomeSnapshotStore(11, callback);
        client.runAsync(uploadCallback, new PairHolder(client, source, 23, false));
    }
}
