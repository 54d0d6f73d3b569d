/*
 * Lets an SDK proxy follow the activity's start, restart and stop callbacks.
 */
package net.mellalor.sdk;

import android.app.Activity;

public interface ISdkActivityStartStopListener extends ISdkActivityListener {
    void onActivityStart(Activity activity);

    void onActivityRestart(Activity activity);

    void onActivityStop(Activity activity);
}
