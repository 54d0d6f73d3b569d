/*
 * Starts the application under Robolectric and checks that SdkApplication registered the proxies.
 * GetAllSdk returns JSON keyed by SDK name: Google's and OneStore's flags come from application
 * meta-data, and Naver and IGAW are present because of resource flags. IGAW, as an app listener,
 * must have logged its session-tracking call.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartRegistersProxiesAndTellsAppListeners() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SdkApplication);
        JSONObject all = new JSONObject(SDK.GetAllSdk());
        // from the application meta-data
        assertTrue(all.getJSONObject("Google").getBoolean("hasAuth"));
        assertTrue(all.getJSONObject("Google").getBoolean("hasPay"));
        assertTrue(all.getJSONObject("OneStore").getBoolean("hasPay"));
        // from R.bool flags
        assertEquals(SDK.getSdkId(Naver.class), all.getJSONObject("Naver").getInt("id"));
        assertEquals(SDK.getSdkId(IGAW.class), all.getJSONObject("IGAW").getInt("id"));
        // Exactly these four entries; registering another proxy changes this count.
        assertEquals(4, all.length());
        // IGAW is an ISdkAppListener: onAppCreate starts session tracking
        assertTrue(ShadowLog.getLogsForTag("IgawCommon").stream()
                .anyMatch(l -> l.msg.equals("autoSessionTracking net.mellalor.sdk")));
    }
}
