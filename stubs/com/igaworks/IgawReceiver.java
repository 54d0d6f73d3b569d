/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IgawReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("IgawReceiver", intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
