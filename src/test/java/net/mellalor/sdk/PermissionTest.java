/*
 * Robolectric tests for the SDK permission calls and for how SdkActivity handles permission
 * request results. setUp dismisses the dialog the activity shows when it is built, so later
 * getLatestAlertDialog checks see only dialogs raised by a result. A result with request code 1 is
 * sent to the game as a JSON object that maps each permission to its granted flag.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE, CAMERA = Manifest.permission.CAMERA;
    private SdkActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Game.start();
    }

    @Test
    public void getPermissionsListsManifestPermissions() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        JSONObject all = new JSONObject(SDK.GetPermissions());
        // GetPermissions returns one entry per manifest permission, five here. INTERNET reads true
        // because it was granted just above, and the BILLING entry is present even though it is
        // ungranted.
        assertEquals(5, all.length());
        assertTrue(all.getBoolean(Manifest.permission.INTERNET));
        assertFalse(all.getBoolean(PHONE));
        assertTrue(all.has("com.android.vending.BILLING"));
        assertFalse(SDK.CheckPermission(PHONE));
    }

    @Test
    public void requestResultGoesToGame() throws Exception {
        // The permissions go in as one comma-separated string and must be requested with code 1,
        // in the given order.
        SDK.RequestPermissions(PHONE + "," + CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{PHONE, CAMERA}, request.requestedPermissions);

        // Showing a rationale for CAMERA marks it as denied but still askable, so no settings
        // dialog may appear.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject result = new JSONObject(Game.sent(SDK.MSG_PERMISSION_REQUEST).get(0));
        assertTrue(result.getBoolean(PHONE));
        assertFalse(result.getBoolean(CAMERA));
        assertFalse("denied once: no settings dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Request code 2 is not reported, so the count stays at one.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0, -1});
        assertEquals("other request codes are not reported", 1, Game.sent(SDK.MSG_PERMISSION_REQUEST).size());
    }

    @Test
    public void permanentlyDeniedOffersSettings() {
        // With no rationale set, a denied CAMERA counts as permanently denied. The result is still
        // sent, then a dialog appears whose positive button, once the looper runs, opens this
        // app's details settings page.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("{\"" + CAMERA + "\":false}", Game.sent(SDK.MSG_PERMISSION_REQUEST).get(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.mellalor.sdk", settings.getDataString());
    }
}
