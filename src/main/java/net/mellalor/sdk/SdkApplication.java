/*
 * Application entry point that hands process startup to SDK: SDK.attachBaseContext runs right
 * after the base context is attached, and SDK.onAppCreate runs before super.onCreate.
 */
package net.mellalor.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class SdkApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        Log.i(SDK.LOG_TAG,"Application is attachBaseContext!");
        super.attachBaseContext(base);

        SDK.attachBaseContext(this,base);
    }

    @Override
    public void onCreate() {
        Log.i(SDK.LOG_TAG,"Application is Create!");
        SDK.onAppCreate(this);
        super.onCreate();
    }
}
