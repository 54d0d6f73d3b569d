/*
 * Stand-in for the Naver cafe SDK (Glink), which the game adds at build time. It keeps the
 * settings and listeners it is given; each start call "opens" the cafe by logging the screen and
 * its argument, and stop closes it. Tests read what it got from the log tag "Glink".
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class Glink {
    private static final String TAG = "Glink";
    private static final int MIN_ANDROID_VERSION = 16;

    public interface OnClickAppSchemeBannerListener { void onClickAppSchemeBanner(String appScheme); }
    public interface OnSdkStartedListener { void onSdkStarted(); }
    public interface OnSdkStoppedListener { void onSdkStopped(); }
    public interface OnJoinedListener { void onJoined(); }
    public interface OnPostedArticleListener { void onPostedArticle(int articleId, int channelId, int menuId); }
    public interface OnPostedCommentListener { void onPostedComment(int articleId); }
    public interface OnWidgetScreenshotClickListener { void onScreenshotClick(); }
    public interface OnRecordFinishListener { void onRecordFinished(String videoPath); }
    public interface OnVotedListener { void onVoted(int totalCount); }
    public interface OnEndStreamingLiveListener { void onEndStreamingLive(int byoVideoId, int sequenceId); }
    public interface OnEndWatchingLiveListener { void onEndWatchingLive(int byoVideoId); }

    private static String clientId, clientSecret, consumerKey, consumerSecret, channelCode;
    private static int cafeId, communityId, loungeId;
    private static boolean showing;
    private static OnClickAppSchemeBannerListener appSchemeBannerListener;
    private static OnSdkStartedListener startedListener;
    private static OnSdkStoppedListener stoppedListener;
    private static OnJoinedListener joinedListener;
    private static OnPostedArticleListener postedArticleListener;
    private static OnPostedCommentListener postedCommentListener;
    private static OnWidgetScreenshotClickListener screenshotClickListener;
    private static OnRecordFinishListener recordFinishListener;
    private static OnVotedListener votedListener;
    private static OnEndStreamingLiveListener endStreamingLiveListener;
    private static OnEndWatchingLiveListener endWatchingLiveListener;

    private Glink() {
    }

    public static void init(Activity activity, String id, String secret, int cafe) {
        clientId = id;
        clientSecret = secret;
        cafeId = cafe;
        Log.i(TAG, "init clientId=" + clientId + " cafeId=" + cafeId);
    }

    public static void initGlobal(Activity activity, String key, String secret, int community, int lounge) {
        consumerKey = key;
        consumerSecret = secret;
        communityId = community;
        loungeId = lounge;
        Log.i(TAG, "initGlobal consumerKey=" + consumerKey + " communityId=" + communityId + " loungeId=" + loungeId);
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener l) { appSchemeBannerListener = l; }
    public static void setOnSdkStartedListener(OnSdkStartedListener l) { startedListener = l; }
    public static void setOnSdkStoppedListener(OnSdkStoppedListener l) { stoppedListener = l; }
    public static void setOnJoinedListener(OnJoinedListener l) { joinedListener = l; }
    public static void setOnPostedArticleListener(OnPostedArticleListener l) { postedArticleListener = l; }
    public static void setOnPostedCommentListener(OnPostedCommentListener l) { postedCommentListener = l; }
    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener l) { screenshotClickListener = l; }
    public static void setOnRecordFinishListener(OnRecordFinishListener l) { recordFinishListener = l; }
    public static void setOnVotedListener(OnVotedListener l) { votedListener = l; }
    public static void setOnEndStreamingLiveListener(OnEndStreamingLiveListener l) { endStreamingLiveListener = l; }
    public static void setOnEndWatchingLiveListener(OnEndWatchingLiveListener l) { endWatchingLiveListener = l; }

    /**
     * No cafe screen appears, unlike the Naver SDK. Each start call only logs, sets the showing
     * flag and calls the started listener at once, on the caller's thread.
     */
    private static void open(String screen, Object arg) {
        Log.i(TAG, "open " + screen + (arg == null ? "" : " " + arg) + " cafeId=" + cafeId);
        showing = true;
        if (startedListener != null)
            startedListener.onSdkStarted();
    }

    public static void startHome(Activity activity) { open("home", null); }
    public static void startMenu(Activity activity, int menuId) { open("menu", menuId); }
    public static void startArticle(Activity activity, int articleId) { open("article", articleId); }
    public static void startAllVideos(Activity activity) { open("allVideos", null); }
    public static void startAllImages(Activity activity) { open("allImages", null); }
    public static void startImageWrite(Activity activity, String userId) { open("imageWrite", userId); }
    public static void startVideoWrite(Activity activity, String userId) { open("videoWrite", userId); }
    public static void startWrite(Activity activity) { open("write", null); }
    public static void startPopup(Activity activity) { open("popup", null); }
    public static void startPopup(Activity activity, int popupId) { open("popup", popupId); }
    public static void startTextPopup(Activity activity) { open("textPopup", null); }
    public static void startCafeArticlePopup(Activity activity) { open("cafeArticlePopup", null); }
    public static void startWidget(Activity activity) { open("widget", null); }

    /**
     * Of the listeners set above, only the started and stopped ones are ever called here, whereas
     * the Naver SDK also reports joins, posts, comments, votes, recordings and live-stream ends
     * through theirs.
     */
    public static void stop(Activity activity) {
        Log.i(TAG, "stop");
        showing = false;
        if (stoppedListener != null)
            stoppedListener.onSdkStopped();
    }

    public static boolean isShowGlink(Activity activity) {
        return showing;
    }

    /**
     * These only log, whereas the Naver SDK applies each setting to its cafe screen or widget.
     */
    public static void stopWidget(Activity activity) { Log.i(TAG, "stopWidget"); }
    public static void showWidgetWhenUnloadSdk(Activity activity, boolean show) { Log.i(TAG, "showWidgetWhenUnloadSdk " + show); }
    public static void setTransparentable(Activity activity, boolean value) { Log.i(TAG, "setTransparentable " + value); }
    public static void setUseVideoRecord(Activity activity, boolean value) { Log.i(TAG, "setUseVideoRecord " + value); }
    public static void setUseScreenshot(Activity activity, boolean value) { Log.i(TAG, "setUseScreenshot " + value); }
    public static void setChannelChangeable(Activity activity, boolean value) { Log.i(TAG, "setChannelChangeable " + value); }
    public static void setThemeColor(String color) { Log.i(TAG, "setThemeColor " + color); }
    public static void setThemeColor(String color, String tabBackgroundColor) { Log.i(TAG, "setThemeColor " + color + " " + tabBackgroundColor); }
    public static void setWidgetStartPosition(Activity activity, boolean isLeft, int heightPercentage) { Log.i(TAG, "setWidgetStartPosition " + isLeft + " " + heightPercentage); }
    public static void syncGameUserId(Activity activity, String gameUserId) { Log.i(TAG, "syncGameUserId " + gameUserId); }

    public static void setChannelCode(String code) {
        channelCode = code;
    }

    public static String getChannelCode() {
        return channelCode;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isSupportAndroidVersion() {
        return getAndroidVersion() >= MIN_ANDROID_VERSION;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
