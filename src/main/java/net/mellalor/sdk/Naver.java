/*
 * Drives the Glink community library from string commands and relays its callbacks as named
 * events. checkInit validates the config table, initializes the library and, when initGlobal is
 * set, its global variant, registers this instance for every listener it implements and records
 * success in a static flag. Invoke maps each command name to one Glink call. The screens from
 * startMenu to startWrite, and showWidgetWhenUnloadSdk, are posted to the UI thread, the rest run
 * on the calling thread, and only the query commands return a string. Each callback packs its
 * parameters into a payload for sendComFunc under an event name beginning with "On".
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.util.Log;

import com.naver.glink.android.sdk.Glink;

import net.mellalor.sdk.util.JsonTable;
import net.mellalor.sdk.util.JsonValue;

public final class Naver extends SdkProxy implements
        Glink.OnClickAppSchemeBannerListener,
        Glink.OnSdkStartedListener,
        Glink.OnSdkStoppedListener,
        Glink.OnJoinedListener,
        Glink.OnPostedArticleListener,
        Glink.OnPostedCommentListener,
        Glink.OnWidgetScreenshotClickListener,
        Glink.OnRecordFinishListener,
        Glink.OnVotedListener,
        Glink.OnEndStreamingLiveListener,
        Glink.OnEndWatchingLiveListener {
    public static final String LOG_TAG = SDK.LOG_TAG + "." + Naver.class.getSimpleName();

    /**
     * These are field names looked up in the initArgs table. The first two are required, and the
     * global ones other than loungeId are required only when initGlobal is true.
     */
    private static final String FN_CLIENT_ID = "clientId";
    private static final String FN_CLIENT_SECRET = "clientSecret";
    private static final String FN_CAFE_ID = "cafeId";
    private static final String FN_INIT_GLOBAL = "initGlobal";
    private static final String FN_COMMUNITY_ID = "communityId";
    private static final String FN_LOUNGE_ID = "loungeId";
    private static final String FN_CONSUMER_KEY= "consumerKey";
    private static final String FN_CONSUMER_SECRET= "consumerSecret";


    /**
     * The flag is static, so it is shared by every instance; only a fully successful checkInit
     * sets it, and nothing in this class clears it.
     */
    private static boolean _Initialized = false;

    @Override
    public boolean checkInit(Activity mainActivity, JsonTable initArgs) {
        // A missing table fails initialization before any library call is made.
        if (initArgs == null) {
            Log.e(LOG_TAG, "Naver.checkInit arg 2 JsonTable can not be null");
            return false;
        }

        Log.i(LOG_TAG, "Naver init begin");

        String clientId = initArgs.getString(FN_CLIENT_ID);
        // Null and empty strings both count as a missing client id; the secret below is checked
        // the same way.
        if (clientId == null || clientId.isEmpty()) {
            Log.e(LOG_TAG, " Naver.checkInit, can not get [" + FN_CLIENT_ID + "]" + " for client id");
            return false;
        }

        String clientSecret = initArgs.getString(FN_CLIENT_SECRET);
        if (clientSecret == null || clientSecret.isEmpty()) {
            Log.e(LOG_TAG, " Naver.checkInit, can not get [" + FN_CLIENT_SECRET + "]" + " for client secret");
            return false;
        }

        int cafeId = initArgs.getInt(FN_CAFE_ID);
        // The library is initialized here, before the global settings are validated, so a later
        // false return leaves Glink.init done but no listeners registered and the flag unset.
        Glink.init(mainActivity, clientId, clientSecret, cafeId);
        
        boolean initGlobal = initArgs.getBool(FN_INIT_GLOBAL);
        // The global setup is attempted only when the table's initGlobal flag is true.
        if (initGlobal) {
            Log.i(LOG_TAG, "Naver begin init global");

            int communityId = initArgs.getInt(FN_COMMUNITY_ID);
            // A community id of 0 is treated as missing.
            if (communityId == 0) {
                Log.e(LOG_TAG, " Naver.checkInit, can not get [" + FN_COMMUNITY_ID + "]" + " for community id(int)");
                return false;
            }

            String ck = initArgs.getString(FN_CONSUMER_KEY);
            if (ck == null || ck.isEmpty()) {
                Log.e(LOG_TAG, " Naver.checkInit, can not get [" + FN_CONSUMER_KEY + "]" + " for consumer key");
                return false;
            }

            String cs = initArgs.getString(FN_CONSUMER_SECRET);
            if (cs == null || cs.isEmpty()) {
                Log.e(LOG_TAG, " Naver.checkInit, can not get [" + FN_CONSUMER_SECRET + "]" + " for consumer secret");
                return false;
            }

            // The lounge id is not validated and is passed on as read.
            int loungeId = initArgs.getInt(FN_LOUNGE_ID);

            Glink.initGlobal(mainActivity, ck, cs, communityId, loungeId);
        }

        // Listeners are registered only after every required value has passed, routing each Glink
        // event to the callbacks at the end of this class.
        Glink.setOnClickAppSchemeBannerListener(this);
        Glink.setOnSdkStartedListener(this);
        Glink.setOnSdkStoppedListener(this);
        Glink.setOnJoinedListener(this);
        Glink.setOnPostedArticleListener(this);
        Glink.setOnPostedCommentListener(this);
        Glink.setOnWidgetScreenshotClickListener(this);
        Glink.setOnRecordFinishListener(this);
        Glink.setOnVotedListener(this);
        Glink.setOnEndStreamingLiveListener(this);
        Glink.setOnEndWatchingLiveListener(this);

        _Initialized = true;
        Log.e("SDK", "NavercheckInitend");
        return true;
    }

    @Override
    public String Invoke(Activity mainActivity, String funcName, String arg) {
        if (!_Initialized) {
            Log.e(LOG_TAG, "you must Init first");
        }

        Log.e("SDK", funcName);
        // Command names match exactly; unknown names reach the default and return null.
        switch (funcName) {
            // 이동
            case "startMenu": {
                // Final copies let the anonymous Runnable capture the values, which arg itself
                // does not allow because setThemeColor reassigns it.
                final String finalCmd = arg;
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The menu id is parsed inside the Runnable, so a non-integer argument
                        // throws on the UI thread rather than from Invoke.
                        Glink.startMenu(activity, Integer.parseInt(finalCmd));
                    }
                });
            }
                break;

            case "startHome": {
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startHome(activity);
                    }
                });
            }
                break;

            case "startArticle": {
                final String finalCmd = arg;
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startArticle(activity, Integer.parseInt(finalCmd));
                    }
                });
            }
                break;

            case "startAllVideos": {
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startAllVideos(activity);
                    }
                });
            }
                break;

            case "startAllImages": {
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startAllImages(activity);
                    }
                });
            }
                break;

            case "startImageWrite": {
                // The argument is passed through unchanged as the user id for the write screen.
                final String userId = arg;
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startImageWrite(activity, userId);
                    }
                });
            }
                break;

            case "startVideoWrite": {
                final String userId = arg;
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startVideoWrite(activity, userId);
                    }
                });
            }
                break;

            case "startWrite": {
                final Activity activity = mainActivity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glink.startWrite(activity);
                    }
                });
            }
                break;
            // 여부 및 설정
            case "setTransparentable": {
                // Only "true" in any letter case enables the option; null or other text disables
                // it.
                final boolean transparent = arg != null && Boolean.parseBoolean(arg);
                Glink.setTransparentable(mainActivity, transparent);
            }
                break;
            case "setUseVideoRecord": {
                final boolean useVideoRecord = arg != null && Boolean.parseBoolean(arg);
                Glink.setUseVideoRecord(mainActivity, useVideoRecord);
            }
                break;
            case "setUseScreenshot": {
                final boolean useScreenshot = arg != null && Boolean.parseBoolean(arg);
                Glink.setUseScreenshot(mainActivity, useScreenshot);
            }
                break;
            case "setChannelChangeable": {
                final boolean channelChangeable = arg != null && Boolean.parseBoolean(arg);
                Glink.setChannelChangeable(mainActivity, channelChangeable);
            }
                break;
            case "setChannelCode":
                // The channel code is passed as the raw argument string.
                Glink.setChannelCode(arg);
                break;
            case "getChannelCode":
                // This is one of the few commands with a result: the library's current channel
                // code is returned to the caller.
                return Glink.getChannelCode();
            case "isShowGlink":
                // String.valueOf turns the boolean into "true" or "false" for the string-based
                // Invoke result.
                return String.valueOf(Glink.isShowGlink(mainActivity));
            case "setThemeColor": {
            	// This uses the same parsing as the single- or two-value commands elsewhere:
            	// ["a","b"] calls setThemeColor("a","b"), ["a"] is unwrapped to
            	// setThemeColor("a"), and a plain string is passed as is.
            	if (ensureArg(arg)) {
	            	if (isMultiArg(arg)) {
	            		JsonTable argTb = new JsonTable(arg);		
	            		if (argTb.arraySize() > 1) {
	                        String key = argTb.getString(0);
	                        String value = argTb.getString(1);
	                        Glink.setThemeColor(key, value);
	                        // This break leaves the switch, skipping the one-argument call.
	                        break;
	            		}            		
	            		arg = argTb.getString(0);
	            	}
	            	Glink.setThemeColor(arg);
            	}
            }
            	
                break;
            case "setWidgetStartPosition":
                // Declared without braces, argTb is in scope for the rest of the switch block, so
                // later cases cannot reuse the name. It expects [isLeft, position]; for example,
                // [true, 100] becomes setWidgetStartPosition(activity, true, 100).
                JsonTable argTb = ensureArg(arg, 2);
                if (null == argTb) {
                    break;
                }

                boolean isLeft = argTb.getBool(0);
                int position = argTb.getInt(1);
                Glink.setWidgetStartPosition(mainActivity, isLeft, position);
                break;

            // 기타
            case "stop":
                Glink.stop(mainActivity);
                break;
            case "syncGameUserId":
                Glink.syncGameUserId(mainActivity, arg);
                break;
            case "startPopup": {
                // A null or empty argument opens the default popup; otherwise the argument must be
                // an integer, passed to the overload that takes one.
                if (arg == null || arg.isEmpty()) {
                    Glink.startPopup(mainActivity);
                } else {
                    Glink.startPopup(mainActivity, Integer.parseInt(arg));
                }
                break;
            }
            case "startTextPopup": {
                Glink.startTextPopup(mainActivity);
                break;
            }
            case "startCafeArticlePopup":
                Glink.startCafeArticlePopup(mainActivity);
                break;

            //  widget
            case "startWidget":
                Glink.startWidget(mainActivity);
                break;
                
            case "stopWidget":
                Glink.stopWidget(mainActivity);

                break;
                
            case "showWidgetWhenUnloadSdk":
                // These final copies also live in the switch block's scope; the boolean is parsed
                // on the UI thread, so anything but "true" passes false.
                final String finalArg = arg;
                final Activity detailActivity = mainActivity;
                detailActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	Glink.showWidgetWhenUnloadSdk(detailActivity, Boolean.parseBoolean(finalArg));
                    }
                });               

                break;

            // otherwise
            case "getAndroidVersion":
                // The int version number is returned as its decimal string.
                return String.valueOf(Glink.getAndroidVersion());
            case "isSupportAndroidVersion":
                return String.valueOf(Glink.isSupportAndroidVersion());
            case "checkPermission":
                // The argument is handed to the library unchanged, and its boolean answer is
                // returned as "true" or "false".
                return String.valueOf(Glink.checkPermission(mainActivity, arg));
            default:
                break;
        }

        return null;
    }

    @Override
    public void onClickAppSchemeBanner(String appScheme) {
        // The scheme string is passed to sendComFunc as the payload of the OnClickAppSchemeBanner
        // event.
        sendComFunc("OnClickAppSchemeBanner", appScheme);
    }

    @Override
    public void onEndStreamingLive(int byoVideoId, int sequenceId) {
        // Multiple values are packed as an array of strings; for example, ids 12 and 3 become
        // ["12","3"].
        JsonTable argTb = new JsonTable(2, 0);
        argTb.add(new JsonValue(String.valueOf(byoVideoId)));
        argTb.add(new JsonValue(String.valueOf(sequenceId)));

        sendComFunc("OnEndStreamingLive", argTb);
    }

    @Override
    public void onEndWatchingLive(int byoVideoId) {
        // A single int is passed straight to sendComFunc, unlike the multi-value callbacks that
        // build a string table.
        sendComFunc("OnEndWatchingLive", byoVideoId);
    }

    @Override
    public void onJoined() {
        // Events without data are sent by name alone.
        sendComFunc("OnJoined");
    }

    @Override
    public void onPostedArticle(int articleId, int channelId, int menuId) {
        // Packs the article, channel and menu ids in that order; for example, (5, 1, 7) becomes
        // ["5","1","7"].
        JsonTable argTb = new JsonTable(3, 0);
        argTb.add(new JsonValue(String.valueOf(articleId)));
        argTb.add(new JsonValue(String.valueOf(channelId)));
        argTb.add(new JsonValue(String.valueOf(menuId)));

        sendComFunc("OnPostedArticle", argTb);
    }

    @Override
    public void onPostedComment(int articleId) {
        sendComFunc("OnPostedComment", articleId);
    }

    @Override
    public void onRecordFinished(String videoPath) {
        // The video path is passed as a plain string payload.
        sendComFunc("OnRecordFinished", videoPath);
    }

    @Override
    public void onSdkStarted() {
        sendComFunc("OnSdkStarted");
    }

    @Override
    public void onSdkStopped() {
        sendComFunc("OnSdkStopped");
    }

    @Override
    public void onVoted(int totalCount) {
        sendComFunc("OnVoted", totalCount);
    }

    @Override
    public void onScreenshotClick() {
        sendComFunc("OnScreenshotClick");
    }
}
