/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.util.Log;

import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

public final class IgawLiveOps {
    private static final String TAG = "IgawLiveOps";
    private static LiveOpsPopupResourceEventListener resourceListener;
    private static LiveOpsDeepLinkEventListener deepLinkListener;

    private IgawLiveOps() {
    }

    public static void initialize(Activity activity) {
        Log.i(TAG, "initialize " + activity.getPackageName());
    }

    /**
     * The listener is kept but never called, and showPopUp shows nothing either, whereas the
     * IGAWorks SDK calls back once resources arrive or a popup link is tapped.
     */
    public static void requestPopupResource(Activity activity, LiveOpsPopupResourceEventListener listener) {
        resourceListener = listener;
        Log.i(TAG, "requestPopupResource");
    }

    public static void setNotificationOption(Activity activity, int priority, int visibility) {
        Log.i(TAG, "setNotificationOption " + priority + " " + visibility);
    }

    public static void setStackingNotificationOption(Activity activity, boolean useStacking, boolean useTitle,
            String contentTitle, String contentText, String summaryText, String bigContentTitle) {
        Log.i(TAG, "setStackingNotificationOption " + useStacking + " " + useTitle + " " + contentTitle + " "
                + contentText + " " + summaryText + " " + bigContentTitle);
    }

    public static void showPopUp(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener listener) {
        deepLinkListener = listener;
        Log.i(TAG, "showPopUp " + spaceKey);
    }

    public static void enableService(Activity activity, boolean enabled) {
        Log.i(TAG, "enableService " + enabled);
    }
}
