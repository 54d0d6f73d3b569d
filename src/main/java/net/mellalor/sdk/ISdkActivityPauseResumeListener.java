/*
 * Lets an SDK proxy react to the activity pausing and resuming.
 */
package net.mellalor.sdk;

import android.app.Activity;

public interface ISdkActivityPauseResumeListener extends ISdkActivityListener {
    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);
}
