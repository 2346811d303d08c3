/*
 * Checks, through LocateActivity and Robolectric's shadows, how the permission request behaves in
 * three cases. With every permission denied, the activity requests them with PermissionsActivity's
 * request code. When a rationale is due, it shows a dialog first and requests only after OK. When
 * all are granted, it requests nothing. Host.start resets the shared statics and grants every
 * permission, so the test denies them itself afterwards.
 */
package com.solvidex.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.solvidex.sl.Host;
import com.solvidex.sl.LocateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * The request is expected to list exactly these five, and assertArrayEquals also checks their
     * order.
     */
    private static final String[] MANIFEST = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Asks for the manifest's missing permissions, after a rationale dialog when one is due. */
    @Test
    public void asksForTheManifestsPermissions() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Host.start granted these, so they are denied again before the first activity opens.
        shadowOf(app).denyPermissions(MANIFEST);
        LocateActivity first = Robolectric.buildActivity(LocateActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(PermissionsActivity.ACTION_REQUEST_PERMISSIONS, request.requestCode);
        assertArrayEquals(MANIFEST, request.requestedPermissions);
        assertFalse(first.getPermissionState());
        // An all-zero result array marks every entry as PERMISSION_GRANTED (0), which the activity
        // takes as success.
        first.onRequestPermissionsResult(request.requestCode, MANIFEST, new int[5]);
        assertTrue(first.getPermissionState());

        // A rationale is due for one permission only, and all five stay denied, so the second
        // activity shows the dialog instead of requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        LocateActivity second = Robolectric.buildActivity(LocateActivity.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper carry out the positive button's work before the request is checked.
        Host.run(50);
        assertArrayEquals(MANIFEST, shadowOf(second).getLastRequestedPermission().requestedPermissions);

        // With everything granted, the third activity skips both the dialog and the request.
        shadowOf(app).grantPermissions(MANIFEST);
        LocateActivity granted = Robolectric.buildActivity(LocateActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(granted.getPermissionState());
    }
}
