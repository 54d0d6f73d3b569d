/*
 * Callback taking a broadcast's context and intent, implemented by wrappers that react to
 * broadcasts.
 */
package net.mellalor.sdk;

import android.content.Context;
import android.content.Intent;

public interface ISdkReceiveListener {
    void onReceive(Context context, Intent intent);
}
