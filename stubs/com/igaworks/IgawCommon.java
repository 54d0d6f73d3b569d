/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.igaworks.interfaces.DeferredLinkListener;

public final class IgawCommon {
    private static final String TAG = "IgawCommon";
    private static DeferredLinkListener deferredLinkListener;

    private IgawCommon() {
    }

    public static void autoSessionTracking(Application app) {
        Log.i(TAG, "autoSessionTracking " + app.getPackageName());
    }

    public static void startSession(Activity activity) {
        Log.i(TAG, "startSession " + activity.getLocalClassName());
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setGender(int gender) {
        Log.i(TAG, "setGender " + gender);
    }

    public static void setUserId(Activity activity, String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void setDeferredLinkListener(Activity activity, DeferredLinkListener listener) {
        deferredLinkListener = listener;
        Log.i(TAG, "setDeferredLinkListener " + listener);
    }
}
