/*
 * Lets an SDK proxy hear SdkActivity's configuration changes along with the new configuration.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.content.res.Configuration;

public interface ISdkActivityConfigListener extends ISdkActivityListener {
    void onActivityConfigurationChanged(Activity activity, Configuration config);
}
