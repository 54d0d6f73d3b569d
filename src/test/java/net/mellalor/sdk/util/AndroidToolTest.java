/*
 * Robolectric tests for AndroidTool's static helpers: app and manifest metadata, device state, the
 * clipboard and APK install. None of the helpers takes an Activity, so each test first builds an
 * SdkActivity, sets values through Robolectric shadows and reads them back through AndroidTool. A
 * TemporaryFolder rule gives the install test a fresh external storage root.
 */
package net.mellalor.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import net.mellalor.sdk.R;
import net.mellalor.sdk.SdkActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
    }

    @Test
    public void appInfoAndMetaData() {
        assertEquals("net.mellalor.sdk", AndroidTool.GetBundleIdentifier());
        // The version name is changed on the shadow's mutable package info, which GetVersionName
        // must then return.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("net.mellalor.sdk").versionName = "2.1";
        assertEquals("2.1", AndroidTool.GetVersionName());
        // Metadata missing from the manifest comes back as an empty string; activity metadata that
        // names a resource comes back as that resource id in text.
        assertEquals("proxy_main", AndroidTool.GetApplicationMetaData("net.mellalor.sdk.Google"));
        assertEquals("", AndroidTool.GetApplicationMetaData("missing"));
        assertEquals(String.valueOf(R.array.mellalor_first_tip), AndroidTool.GetActivityMetaData("mellalor_first_tip"));
        // A missing asset gives length 0 and null data; the country and language match
        // Robolectric's default locale.
        assertEquals(0, AndroidTool.GetAssetsDataLength("missing.bin"));
        assertNull(AndroidTool.GetAssetsData("missing.bin"));
        assertEquals("US", AndroidTool.GetCountryCode());
        assertEquals("en", AndroidTool.GetLanguage());
    }

    @Test
    public void deviceInfo() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi state is toggled both ways to show that GetWifiEnabled reads the current state
        // on every call.
        wifi.setWifiEnabled(false);
        assertFalse(AndroidTool.GetWifiEnabled());
        wifi.setWifiEnabled(true);
        assertTrue(AndroidTool.GetWifiEnabled());

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 123456789L;
        ShadowActivityManager memory = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        memory.setMemoryInfo(mi);
        // The available memory comes back as an int. 123456789 fits, but 3L << 30 = 3221225472 is
        // above Integer.MAX_VALUE = 2147483647 and must be capped rather than wrapped.
        assertEquals(123456789, AndroidTool.GetSystemAvailableMemory());
        mi.availMem = 3L << 30;
        memory.setMemoryInfo(mi);
        assertEquals("more than an int holds", Integer.MAX_VALUE, AndroidTool.GetSystemAvailableMemory());

        // Without READ_PHONE_STATE the phone number is "0" even though a line number is set.
        // GetDeviceId still returns a 36-character id, and granting the permission must not change
        // it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234");
        assertEquals("without the permission", "0", AndroidTool.GetPhoneNum());
        assertFalse(AndroidTool.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        String id = AndroidTool.GetDeviceId();
        assertEquals(36, id.length());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(AndroidTool.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals("010-1234", AndroidTool.GetPhoneNum());
        assertEquals("the same id with the permission", id, AndroidTool.GetDeviceId());
    }

    @Test
    public void clipboardCopyTrimsAndTells() {
        // Leading and trailing spaces and the newline must be trimmed before copying; the
        // clipboard and toast are checked after the main looper is idled.
        AndroidTool.CopyToClipboard("  code-123 \n", "copied");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getText().toString());
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installApkGoesThroughFileProvider() throws Exception {
        // Mounting external storage at the temporary folder places GetDownloadPath under it, and
        // the empty APK file is created there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        File apk = new File(AndroidTool.GetDownloadPath(), "game.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();

        AndroidTool.InstallAPK(apk.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent must carry a content URI from the fileprovider authority rather than
        // a file path, along with the APK MIME type and read permission on that URI.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("net.mellalor.sdk.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/game.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
