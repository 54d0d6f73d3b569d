package net.mellalor.sdk;

import android.app.Application;
import android.content.Context;

/**
 * Application events that SdkApplication passes on through SDK.
 */
public interface ISdkAppListener extends ISdkListener {
    void attachBaseContext(Application app, Context base);

    void onAppCreate(Application app);
}
