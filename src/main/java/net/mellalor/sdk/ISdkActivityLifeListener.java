/*
 * Lets an SDK proxy act when the activity is created, with its saved state, and when it is
 * destroyed.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.os.Bundle;

public interface ISdkActivityLifeListener extends ISdkActivityListener {
    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityDestroy(Activity activity);
}
