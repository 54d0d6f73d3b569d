/*
 * Lets an SDK proxy receive new intents the activity gets.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.content.Intent;

public interface ISdkActivityIntentListener extends ISdkActivityListener {
    void onActivityNewIntent(Activity activity, Intent intent);
}
