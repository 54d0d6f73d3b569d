/*
 * Robolectric tests for the Naver proxy, covering three things: how SDK.Init validates its
 * settings, SDK.Invoke commands that end up as Glink log lines, and callbacks that are forwarded
 * to the game as JSON messages. setUp builds an SdkActivity, calls Game.start and looks up the
 * proxy id. The tests then compare Glink log messages, command return strings and the lists
 * Game.sent returns for each message kind.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NaverTest {
    /**
     * A complete setting with both client fields and the numeric cafeId; every open call below
     * echoes it as cafeId=28.
     */
    private static final String CONFIG = "[{\"sdkNm\":\"Naver\",\"clientId\":\"id\",\"clientSecret\":\"sec\",\"cafeId\":28}]";
    private Activity activity;
    private int naverId;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        Game.start();
        naverId = SDK.getSdkId(Naver.class);
    }

    private static List<String> cafe() {
        return ShadowLog.getLogsForTag("Glink").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Returns the newest Glink message; it throws IndexOutOfBoundsException if nothing has been
     * logged yet.
     */
    private static String lastCafe() {
        List<String> logs = cafe();
        return logs.get(logs.size() - 1);
    }

    @Test
    public void initChecksSettings() {
        // Two incomplete settings: the first lacks clientSecret, and the second lacks cafeId even
        // though it sets initGlobal. Neither may send an init message.
        SDK.Init(Game.RECEIVER, "[{\"sdkNm\":\"Naver\",\"clientId\":\"id\",\"cafeId\":28}]");
        SDK.Init(Game.RECEIVER, "[{\"sdkNm\":\"Naver\",\"clientId\":\"id\",\"clientSecret\":\"sec\",\"initGlobal\":true}]");
        assertTrue(Game.sent(SDK.MSG_INIT).isEmpty());

        SDK.Init(Game.RECEIVER, CONFIG);
        // Only the complete CONFIG produces an init message, with result "0", and it logs the
        // clientId and cafeId.
        assertEquals("0", Game.sent(SDK.MSG_INIT).get(0));
        assertTrue(cafe().contains("init clientId=id cafeId=28"));
    }

    @Test
    public void invokeCommandsReachCafe() {
        SDK.Init(Game.RECEIVER, CONFIG);
        // startArticle returns null and logs only after the main looper is idled, so the open is
        // posted to the UI thread. It also sends OnSdkStarted as the first common message.
        assertNull(SDK.Invoke(naverId, "startArticle", "42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open article 42 cafeId=28", lastCafe());
        assertTrue(Game.sent(SDK.MSG_COMMON).get(0).contains("\"func\":\"OnSdkStarted\""));
        // isShowGlink answers as the string "true" after startArticle and "false" after stop, and
        // stop sends OnSdkStopped as the second common message.
        assertEquals("true", SDK.Invoke(naverId, "isShowGlink", null));
        SDK.Invoke(naverId, "stop", null);
        assertEquals("false", SDK.Invoke(naverId, "isShowGlink", null));
        assertTrue(Game.sent(SDK.MSG_COMMON).get(1).contains("\"func\":\"OnSdkStopped\""));

        SDK.Invoke(naverId, "setChannelCode", "ko");
        assertEquals("ko", SDK.Invoke(naverId, "getChannelCode", null));

        // setThemeColor accepts either one colour string or a two-element array, and the log shows
        // one or two colours to match.
        SDK.Invoke(naverId, "setThemeColor", "#00ff00");
        assertEquals("setThemeColor #00ff00", lastCafe());
        SDK.Invoke(naverId, "setThemeColor", "[\"#00ff00\",\"#111111\"]");
        assertEquals("setThemeColor #00ff00 #111111", lastCafe());
        SDK.Invoke(naverId, "setWidgetStartPosition", "[true,3]");
        assertEquals("setWidgetStartPosition true 3", lastCafe());
        // An empty startPopup argument opens the popup without an id; "7" is logged before the
        // cafeId.
        SDK.Invoke(naverId, "startPopup", "");
        assertEquals("open popup cafeId=28", lastCafe());
        SDK.Invoke(naverId, "startPopup", "7");
        assertEquals("open popup 7 cafeId=28", lastCafe());

        // checkPermission returns the app's grant state as "true" or "false"; only
        // READ_PHONE_STATE is granted here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("true", SDK.Invoke(naverId, "checkPermission", Manifest.permission.READ_PHONE_STATE));
        assertEquals("false", SDK.Invoke(naverId, "checkPermission", Manifest.permission.CAMERA));
    }

    @Test
    public void cafeEventsReachGame() throws Exception {
        Naver naver = (Naver) SDK.getSdk(naverId);
        // The callbacks are called directly, and each sends one common message in call order. In
        // each, func names the callback and ret holds its arguments: an int array for the posted
        // article and a plain string for the recording path.
        naver.onPostedArticle(1, 2, 3);
        naver.onJoined();
        naver.onRecordFinished("/sdcard/v.mp4");
        List<String> sent = Game.sent(SDK.MSG_COMMON);
        JSONObject article = new JSONObject(sent.get(0));
        assertEquals("OnPostedArticle", article.getString("func"));
        assertEquals("[1,2,3]", article.getJSONArray("ret").toString());
        assertEquals("OnJoined", new JSONObject(sent.get(1)).getString("func"));
        JSONObject record = new JSONObject(sent.get(2));
        assertEquals("OnRecordFinished", record.getString("func"));
        assertEquals("/sdcard/v.mp4", record.getString("ret"));
    }
}
