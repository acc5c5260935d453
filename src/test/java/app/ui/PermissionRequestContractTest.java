/*
 * Checks the throttle in PermissionRequestContract: a denied permission asked for again within a
 * retry window is answered as refused without asking. The window, in hours, comes from the app's
 * manifest meta-data. Each test builds a plain activity and writes two inputs: the retry hours,
 * into the package's metaData through the package manager shadow, and the time of a past request,
 * into the popo_permission_requests preferences under the permission name. wasRecentlyRequested,
 * recordRequests and getSynchronousResult are then checked against these inputs and the shadow's
 * grant or deny state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The retry throttle of permission requests (prefs popo_permission_requests, meta-data retry hours). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public final class PermissionRequestContractTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void setRetryHours(int hours) {
        Bundle meta = new Bundle();
        meta.putInt("com.melnobex.sdk.permissionRetryHours", hours);
        // Replaces the package's whole metaData bundle, so each call overwrites whatever meta-data
        // was set before.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
    }

    private void setRequestedAt(String permission, long at) {
        // commit writes synchronously, so nothing is still pending when the contract reads the
        // preferences.
        activity.getSharedPreferences("popo_permission_requests", 0).edit().putLong(permission, at).commit();
    }

    @Test
    public void throttleHoldsOnlyInsideTheRetryWindowForADeniedPermission() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        setRequestedAt(Manifest.permission.CAMERA, System.currentTimeMillis() - 60_000L);
        // No retry hours in the manifest: never throttled.
        assertFalse(PermissionRequestContract.wasRecentlyRequested(activity, Manifest.permission.CAMERA));

        setRetryHours(24);
        // With a 24 h window, a request made one minute ago falls inside it.
        assertTrue(PermissionRequestContract.wasRecentlyRequested(activity, Manifest.permission.CAMERA));
        // 25 hours ago (25 × 3,600,000 ms) is one hour past the window, so the throttle lifts.
        setRequestedAt(Manifest.permission.CAMERA, System.currentTimeMillis() - 25L * 3600_000L);
        assertFalse(PermissionRequestContract.wasRecentlyRequested(activity, Manifest.permission.CAMERA));

        // A granted permission is never throttled.
        setRequestedAt(Manifest.permission.CAMERA, System.currentTimeMillis() - 60_000L);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(PermissionRequestContract.wasRecentlyRequested(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void onlyMissingPermissionsAreRecorded() {
        setRetryHours(1);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // CAMERA is granted and RECORD_AUDIO denied, so only RECORD_AUDIO should get a timestamp.
        PermissionRequestContract.recordRequests(activity,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        android.content.SharedPreferences prefs = activity.getSharedPreferences("popo_permission_requests", 0);
        assertFalse(prefs.contains(Manifest.permission.CAMERA));
        assertTrue(prefs.getLong(Manifest.permission.RECORD_AUDIO, 0L) > 0L);
    }

    @Test
    public void synchronousResultIsGrantedRefusedInWindowOrAsk() {
        setRetryHours(24);
        PermissionRequestContract contract = new PermissionRequestContract();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted permission gets an immediate true even with a window set.
        ActivityResultContract.SynchronousResult granted = contract.getSynchronousResult(activity, Manifest.permission.CAMERA);
        assertEquals(Boolean.TRUE, granted.getValue());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Denied but not yet requested: null means there is no immediate answer and the request
        // has to be launched.
        assertNull(contract.getSynchronousResult(activity, Manifest.permission.CAMERA));
        // Launching records the request, so a second launch inside the window answers "refused" at once.
        contract.createIntent(activity, Manifest.permission.CAMERA);
        assertEquals(Boolean.FALSE, contract.getSynchronousResult(activity, Manifest.permission.CAMERA).getValue());
    }
}
