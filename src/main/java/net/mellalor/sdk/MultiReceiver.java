/*
 * Broadcast receiver that passes every intent it gets, with its context, to the static
 * SDK.onReceive.
 */
package net.mellalor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultiReceiver extends BroadcastReceiver {
    /**
     * A public no-argument constructor lets the platform instantiate this receiver by class name.
     */
    public MultiReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SDK.onReceive(context, intent);
    }
}
