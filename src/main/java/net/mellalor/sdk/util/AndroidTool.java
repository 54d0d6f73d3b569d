/*
 * Static helpers that let Unity-side code query device, package and locale details and start the
 * APK installer or clipboard copies. Nearly every method reaches Android through
 * UnityPlayer.currentActivity, so that activity must exist before any call; GetPhoneNum goes
 * through SDK.mainActivity() and GetDownloadPath needs no activity. InstallAPK and CopyToClipboard
 * post their work to the activity's UI thread and return at once. Most queries catch exceptions
 * and hand back a fallback such as "", 0, "0" or null instead of throwing, so callers should treat
 * those values as unknown.
 */
package net.mellalor.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import net.mellalor.sdk.SDK;

public class AndroidTool
{
    /**
     * 运行时权限检查
     */
    public static boolean checkSelfPermission(String permission) {
        // Runtime permissions start at API 23; below that, permissions are granted at install
        // time, so true is returned without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (UnityPlayer.currentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    // 尝试安装下载好的安装包
    public static void InstallAPK(final String path) {
        // The body runs later on the UI thread, so this method returns before the installer opens,
        // and any failure is only logged.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // On API 24 and up a content URI from FileProvider is tried first, with the
                    // authority "<package name>.fileprovider"; if getting the URI or starting the
                    // activity throws, control falls through to the file URI path below.
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            Uri contentUri = FileProvider.getUriForFile(
                                    UnityPlayer.currentActivity,
                                            AndroidTool.GetBundleIdentifier() + ".fileprovider",
                                    file);
                            // Lets the package installer read the content URI, which it could not
                            // open otherwise.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            UnityPlayer.currentActivity.startActivity(intent);
                            return;
                        } catch (Exception e) {
                            Log.e("AndroidTool", "InstallAPK Error", e);
                        }
                    }

                    // Reached below API 24, or when the FileProvider attempt threw; the intent
                    // still carries the flags added earlier.
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    UnityPlayer.currentActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("AndroidTool", "InstallAPK Error", e);
                }
            }
        });
    }

    public static String GetDownloadPath() {
        String path = "";
        // Returns "" when external storage is not mounted, so callers must check for an empty path
        // before building file names on it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString();
        }
        return path;
    }

    //获取包名
    public static String GetBundleIdentifier()
    {
        // Also used as the prefix of the FileProvider authority in InstallAPK.
        return UnityPlayer.currentActivity.getPackageName();
    }

    //获取版本名
    public static String GetVersionName()
    {
        String versionName;
        try {
            // Flags 0 ask only for basic package details, which are enough for the version fields.
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }


    //获取版本码
    public static int GetVersionCode()
    {
        int versionCode;
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            // On failure the method returns 0, which callers cannot tell apart from a real version
            // code of 0.
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 0;
        }
        return versionCode;
    }

    //是否链接wifi
    public static boolean GetWifiEnabled()
    {
        Context mContext = UnityPlayer.currentActivity.getApplicationContext();
        WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // True only in WIFI_STATE_ENABLED; states such as enabling or disabling give false, and
        // this says nothing about whether a network is joined.
        return (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED); // Wi-Fi adapter is ON
    }

    //获取MetaData值
    public static String GetApplicationMetaData(String key){
        String res="";
        try {
            // A missing metaData bundle or a missing key makes the lookup throw a
            // NullPointerException, which is caught, so both cases return ""; for example, an
            // integer meta-data value of 5 comes back as "5".
            ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Object val = info.metaData.get(key);
            res=val.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //获取MetaData
    public static String GetActivityMetaData(String key){
        String res="";
        try {
            // Reads the meta-data declared on the current activity's component rather than on the
            // application, using the same "" fallback on any failure.
            ActivityInfo info = UnityPlayer.currentActivity.getPackageManager().getActivityInfo(UnityPlayer.currentActivity.getComponentName(), PackageManager.GET_META_DATA);
            Object val = info.metaData.get(key);
            res=val.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 获取系统剩余内存
     */
    public static int GetSystemAvailableMemory()
    {
        // availMem is in bytes; it stays 0 if any step below throws.
        long memory = 0;
        try
        {
            ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            memory = mi.availMem;
        }
        catch (Exception e)
        {
            Log.i("AndroidTool", "GetSystemAvailableMemory Error" + e);
        }

        // Returns 0 if the memory query throws, and Integer.MAX_VALUE for more than an int holds.
        return (int) Math.min(memory, Integer.MAX_VALUE);
    }

    //获取assets文件夹数据长度
    public static int GetAssetsDataLength(String name)
    {
        int length = 0;
        try
        {
            // Opens a file packaged in the APK's assets; a missing name throws and the method
            // returns 0.
            InputStream is = UnityPlayer.currentActivity.getAssets().open(name);

            length = is.available();//获取文件的字节数  

            is.close();//关闭文件流  
        }
        catch (Exception e)
        {
            length = 0;
        }
        return length;
    }

    //获取assets文件夹数据
    public static byte[] GetAssetsData(String name)
    {
        byte[] buffer = null;
        try
        {
            InputStream is = UnityPlayer.currentActivity.getAssets().open(name);

            // The buffer is sized from available() and filled by a single read call; the method
            // returns null if the asset cannot be opened or read.
            int length = is.available();//获取文件的字节数  

            buffer = new byte[length];

            is.read(buffer);
            is.close();//关闭文件流  
        }
        catch (Exception e)
        {
            buffer = null;
        }
        return buffer;
    }

    //获取设备唯一id
    public static String GetDeviceId()
    {
        String deviceId = "";
        try {

            //Android 10 无法直接获取Imei 直接获取其它信息拼接
            if (Build.VERSION.SDK_INT >= 29) {
                // The first supported ABI, or "" when the list is null or empty, so the length
                // term below is 0.
                String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
                // Builds a digit string: "35" followed by one digit per build field, that field's
                // length mod 10, for 13 fields and 15 characters in all; for example a BOARD of
                // "msm8998" contributes the digit 7.
                String m_szDevIDShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                        abi.length() % 10 +
                        Build.DEVICE.length() % 10 +
                        Build.DISPLAY.length() % 10 +
                        Build.HOST.length() % 10 +
                        Build.ID.length() % 10 +
                        Build.MANUFACTURER.length() % 10 +
                        Build.MODEL.length() % 10 +
                        Build.PRODUCT.length() % 10 +
                        Build.TAGS.length() % 10 +
                        Build.TYPE.length() % 10 +
                        Build.USER.length() % 10;
                String serial = "mellalor";
                try {
                    // If reading SERIAL throws, "mellalor" is used in its place.
                    serial = android.os.Build.SERIAL;
                } catch (Exception e) {
                    serial = "mellalor";
                }
                // Each 32-bit hashCode is widened to a long and becomes one half of the UUID; the
                // id depends only on the field lengths and the serial, so the same values always
                // give the same string.
                deviceId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            }
            else {
                // Used below API 29. Any exception here, including a refused permission, leaves "".
                TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            }
        }
        catch (Exception e) {
            deviceId = "";
        }

        return deviceId;
    }

    //复制文本到系统剪切板
    public static void CopyToClipboard(final String txt,final String tip) {
        // Runs on the UI thread because the clipboard write and the toast are both posted there;
        // the caller gets no result back.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                Log.i("SDK","CopyText");
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null txt throws a NullPointerException here, inside the runnable, where
                // nothing catches it.
                clipboard.setText(txt.trim());
                Toast.makeText(UnityPlayer.currentActivity, tip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //获取国家码
    public static String GetCountryCode()
    {
        // Uses the locale of the current resource configuration, for example "US"; a locale
        // without a country gives "".
        String countryCode = UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
        return countryCode == null ? "" : countryCode;
    }

    //获取语言码
    public static String GetLanguage()
    {
        String languageSet = UnityPlayer.currentActivity.getResources().getConfiguration().locale.getLanguage();
        return languageSet == null ? "" : languageSet;
    }

    //获取本机号码
    public static String GetPhoneNum() {

        // Uses SDK.mainActivity() rather than UnityPlayer.currentActivity; "0" is returned when
        // the permission is missing or the number is null or empty, so "0" serves as the unknown
        // value.
        if (ActivityCompat.checkSelfPermission(SDK.mainActivity(), Manifest.permission.READ_PHONE_STATE)  == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager phoneMgr=(TelephonyManager)SDK.mainActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String phone=phoneMgr.getLine1Number();
        if(null ==phone || phone.isEmpty()){
            phone = "0";
        }

        return phone;
        }
        else{
            return "0";
        }
    }

}
