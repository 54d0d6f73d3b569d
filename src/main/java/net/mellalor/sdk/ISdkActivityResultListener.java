package net.mellalor.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Every listener gets every result, so each one filters by requestCode.
 */
public interface ISdkActivityResultListener extends ISdkActivityListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
