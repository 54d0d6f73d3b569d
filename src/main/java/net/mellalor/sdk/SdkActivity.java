/*
 * Wraps the Unity player activity so other SDK code can observe its lifecycle. Objects register
 * through the static addListener. Each lifecycle override calls super first, then walks the shared
 * listener list in registration order and invokes only listeners that implement the matching
 * sub-interface of ISdkActivityListener. Each listener call has its own try/catch, so a failing
 * listener is logged and the rest still run. On creation the activity can show a one-time tip
 * dialog configured through meta-data. Memory callbacks go to the game as OnMemoryWarning
 * messages, and permission results go as OnSdkPermissionRequest, with a settings prompt when a
 * denied permission can no longer be requested again.
 */
package net.mellalor.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import net.mellalor.sdk.util.JsonTable;
import net.mellalor.sdk.util.SharedPre;

public class SdkActivity extends UnityPlayerActivity {
    /**
     * Request code that onRequestPermissionsResult reacts to; results for any other code are
     * passed only to super.
     */
    static public final int REQUEST_CODE_PERMISSION = 1;

    static public final String LOG_TAG = SDK.LOG_TAG + "." + SdkActivity.class.getSimpleName();
    static public final int REQUEST_CODE_GOOGLE_SIGIN = 1001;

    /**
     * Static, so registrations outlive any single activity instance and are shared by all of them;
     * every dispatch loop walks it by index, in insertion order.
     */
    private final static ArrayList<ISdkActivityListener> _Listener = new ArrayList<>(8);
    /**
     * A listener already present (compared with equals) is ignored, so the same object is not
     * notified twice for one callback.
     */
    public static void addListener(final ISdkActivityListener listener) {
        if (_Listener.contains(listener))
            return;
        _Listener.add(listener);
    }
    /**
     * Returns true only if the listener was registered.
     */
    public static boolean removeListener(final ISdkActivityListener listener) {
        return _Listener.remove(listener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(SDK.LOG_TAG,"Unity Activity onCreate");
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate; SDK.loadModule is called only while SDK.noAnySdk() returns
        // true.
        if( SDK.noAnySdk())
            SDK.loadModule(this);

        // Show the first-launch tip dialog once, if configured in the activity meta-data
        try {
            // A null or empty stored value means the tip has not been handled yet; any other value
            // skips the whole meta-data lookup.
            String first_tip = SharedPre.getSharedPreferences(this,"mellalor_sdk","mellalor_first_tip");
            if(first_tip==null || first_tip.isEmpty()){
                ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                Bundle metas = activityInfo.metaData;
                // If the key is missing or its value is 0, no flag is written, so this lookup
                // repeats on every later onCreate.
                if(metas.containsKey("mellalor_first_tip")){
                    int res_id = metas.getInt("mellalor_first_tip");
                    if(res_id!=0){
                        Log.i(LOG_TAG,"get first tip "+res_id);
                        String[] show = getResources().getStringArray(res_id);
                        // The array needs at least two items: item 0 is the title and must be
                        // non-empty, and item 1 is the message. For example {"Notice", "Welcome"}
                        // shows a dialog, while a one-item array shows nothing.
                        if(show!=null && show.length>=2 && show[0]!=null && !show[0].isEmpty()){
                            new AlertDialog.Builder(SdkActivity.this).setTitle(show[0]).setMessage(show[1]).setPositiveButton("OK",null).show();
                        }
                        // Written whenever the resource id is non-zero, even when no dialog was
                        // shown, so the tip is attempted at most once while the stored preference
                        // survives.
                        SharedPre.setSharedPreferences(this,"mellalor_sdk","mellalor_first_tip","true");
                    }
                }
            }
        }catch (Exception e){
            // Any failure in this block, including a missing meta-data bundle or resource, is only
            // logged, and dispatch to the listeners below still happens.
            Log.e(LOG_TAG,"onActivityCreate get error : ",e);
        }


        if( _Listener.size()<1)
            return;
        // Listeners are called after the tip logic and after super, with the same Bundle the
        // system passed, which is null on a fresh start.
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityLifeListener) {
                ISdkActivityLifeListener it = (ISdkActivityLifeListener)listener;
                try {
                    it.onActivityCreate(this, savedInstanceState);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityCreate error : ",e);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(SDK.LOG_TAG,"Unity Activity onDestroy");
        // Listeners are notified only after super.onDestroy has returned.
        super.onDestroy();

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ){
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityLifeListener){
                ISdkActivityLifeListener it = (ISdkActivityLifeListener)listener;
                try {
                    it.onActivityDestroy(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityDestroy error : ",e);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        Log.i(SDK.LOG_TAG,"Unity Activity onStart");
        super.onStart();

        if( _Listener.size()<1)
            return;
        // The same ISdkActivityStartStopListener interface receives onStart, onRestart and onStop.
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityStartStopListener) {
                ISdkActivityStartStopListener it = (ISdkActivityStartStopListener)listener;
                try {
                    it.onActivityStart(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityStart error : ",e);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.i(SDK.LOG_TAG,"Unity Activity onRestart");
        super.onRestart();

        if( _Listener.size()<1)
            return;

        // On a return to a stopped activity Android calls onRestart before onStart, so such
        // listeners get onActivityRestart and then onActivityStart.
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityStartStopListener) {
                ISdkActivityStartStopListener it = (ISdkActivityStartStopListener)listener;
                try {
                    it.onActivityRestart(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityRestart error : ",e);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(SDK.LOG_TAG,"Unity Activity onPause");
        super.onPause();

        if( _Listener.size()<1)
            return;
        // ISdkActivityPauseResumeListener implementations receive both this callback and onResume.
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityPauseResumeListener) {
                ISdkActivityPauseResumeListener it = (ISdkActivityPauseResumeListener)listener;
                try {
                    it.onActivityPause(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityPause error : ",e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i(SDK.LOG_TAG,"Unity Activity onResume");
        super.onResume();

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if(listener instanceof ISdkActivityPauseResumeListener) {
                ISdkActivityPauseResumeListener it = (ISdkActivityPauseResumeListener)listener;
                try {
                    it.onActivityResume(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityResume error : ",e);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        Log.i(SDK.LOG_TAG,"Unity Activity onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            // hasFocus is passed through unchanged; the log line above does not record it.
            if(( listener instanceof ISdkActivityWindowChangeListener)) {
                ISdkActivityWindowChangeListener it = (ISdkActivityWindowChangeListener)listener;
                try {
                    it.onActivityWindowFocusChanged(this, hasFocus);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityWindowFocusChanged error : ",e);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        Log.i(SDK.LOG_TAG,"Unity Activity onStop");
        super.onStop();

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if(( listener instanceof ISdkActivityStartStopListener)) {
                ISdkActivityStartStopListener it = (ISdkActivityStartStopListener)listener;
                try {
                    it.onActivityStop(this);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityStop error : ",e);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        // Android calls this only for configuration changes that the manifest declares this
        // activity handles itself; for other changes it recreates the activity instead.
        super.onConfigurationChanged(config);
        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityConfigListener) {
                ISdkActivityConfigListener it = (ISdkActivityConfigListener)listener;
                try {
                    it.onActivityConfigurationChanged(this, config);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityConfigurationChanged error : ",e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
        Log.i(SDK.LOG_TAG,"Unity Activity onActivityResult");
        // Every result reaches every ISdkActivityResultListener regardless of requestCode, so each
        // listener has to filter for its own codes.
        super.onActivityResult(requestCode, resultCode, data);

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityResultListener) {
                ISdkActivityResultListener it = (ISdkActivityResultListener)listener;
                try {
                    it.onActivityResult(this, requestCode, resultCode, data);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityResult error : ",e);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i(SDK.LOG_TAG,"Unity Activity onNewIntent");
        super.onNewIntent(intent);

        if( _Listener.size()<1)
            return;
        for( int i=0; i<_Listener.size(); ++i ) {
            ISdkActivityListener listener = _Listener.get(i);
            if( listener instanceof ISdkActivityIntentListener ) {
                ISdkActivityIntentListener it = (ISdkActivityIntentListener)listener;
                try {
                    it.onActivityNewIntent(this, intent);
                }catch (Exception e){
                    Log.e(LOG_TAG,"onActivityNewIntent error : ",e);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        Log.i(SDK.LOG_TAG,"system mssage onLowMemory");
        super.onLowMemory();
        // onLowMemory carries no level, so a fixed value of 100 is sent in the same
        // OnMemoryWarning message that onTrimMemory uses; the game receives the number as a
        // string.
        SDK.sendToGame("OnMemoryWarning",String.valueOf(100));
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(SDK.LOG_TAG,"system mssage onTrimMemory level = "+level);
        super.onTrimMemory(level);
        // The raw trim level from the framework is forwarded unchanged as a decimal string.
        SDK.sendToGame("OnMemoryWarning",String.valueOf(level));
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(SDK.LOG_TAG,"system mssage onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own permission request code is handled; the null checks guard the
        // arrays even though they are annotated non-null.
        if( requestCode == REQUEST_CODE_PERMISSION &&  permissions != null && grantResults != null){
            // Collects one entry per permission, keyed by permission name with a boolean granted
            // value. grantResults is read in step with permissions, so both arrays must be the
            // same length.
            JsonTable json = new JsonTable(0,permissions.length);
            boolean showHint = true;
            for(int i=0;i<permissions.length;++i){
                if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                    Log.e(SDK.LOG_TAG,"PackageManager.PERMISSION_DENIED");
                    // After a denial, a false rationale flag means the system will not prompt
                    // again, so the settings dialog below is the only remaining path. Example:
                    // CAMERA denied with rationale true keeps showHint true, and only CAMERA
                    // mapped to false is sent.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(SdkActivity.this, permissions[i])){
                        Log.e(SDK.LOG_TAG,"shouldShowRequestPermissionRationale");
                        showHint = false;
                    }
                }
                json.set(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            // A permission was permanently denied: offer to open the app's settings page
            if(!showHint){
                // The dialog only offers navigation; the permission result is sent to the game
                // below whether or not it is shown or tapped.
                new AlertDialog.Builder(SdkActivity.this).setMessage("권한 요청은 게임 실행에 필요한 최소한의 요청으로 고객님께서 동의를 하셔야 정상적으로 플레이가능합니다.\n설정 메뉴에서 권한을 활성화하세요.")
                        .setPositiveButton("설정으로 이동",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e(SDK.LOG_TAG,"确定确定");
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package-scheme Uri with this app's package name selects this
                                // app's details page in system settings.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).show();
            }
            // Sent once after the loop, so the game gets all permission results in one message.
            SDK.sendToGame("OnSdkPermissionRequest",json.toJson());
        }
    }
}
