/*
 * Lets an SDK proxy know when the activity window gains or loses focus.
 */
package net.mellalor.sdk;

import android.app.Activity;

public interface ISdkActivityWindowChangeListener extends ISdkActivityListener {
    void onActivityWindowFocusChanged(Activity activity, boolean hasFocus);
}
