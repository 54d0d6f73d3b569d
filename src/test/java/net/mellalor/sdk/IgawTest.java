/*
 * Robolectric tests that drive the IGAW proxy through SDK.Invoke, or call it directly, and then
 * read what it wrote to the Android log under the tags IgawAdbrix, IgawLiveOps and IgawReceiver.
 * Each test first builds a fresh SdkActivity and looks up the proxy's numeric id with
 * SDK.getSdkId. Arguments are either plain strings or JSON arrays. The expectations are the log
 * message texts, so any change to the proxy's log format shows up here.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IgawTest {
    private Activity activity;
    private int igawId;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        igawId = SDK.getSdkId(IGAW.class);
    }

    /**
     * Collects only the message text of every ShadowLog entry for one tag, in logging order, so
     * that whole lists can be compared.
     */
    private static List<String> got(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void purchaseReachesCommerce() {
        // A product array of only three fields with quantity "1" must log nothing. The next call,
        // with eight product fields and a trailing "3", must be the first logged line. Its fields
        // map in order to id, name, price, discount, quantity, currency, category and an attribute
        // object, and the "3" appears as MobilePayment.
        SDK.Invoke(igawId, "purchase", "[\"order-2\",[\"p1\",\"Gem\",1.99],\"1\"]");
        assertTrue(got("IgawAdbrix").isEmpty());
        SDK.Invoke(igawId, "purchase", "[\"order-1\",[\"p1\",\"Gem\",1.99,2.5,2,\"KRW\",\"cat\",{\"color\":\"red\"}],\"3\"]");
        assertEquals("purchase order-1 product{id=p1 name=Gem price=1.99 discount=2.5 quantity=2 currency=KRW"
                + " category=cat attrs{color=red}} MobilePayment", got("IgawAdbrix").get(0));
    }

    @Test
    public void eventCommandsReachAdbrix() {
        // Each command is sent three ways: a bare string, a one-element array and a two-element
        // array. The first two must log the same line, so a bare string acts like a one-element
        // array.
        for (String cmd : new String[]{"firstTimeExperience", "retention"}) {
            SDK.Invoke(igawId, cmd, "tutorial");
            SDK.Invoke(igawId, cmd, "[\"tutorial\"]");
            SDK.Invoke(igawId, cmd, "[\"tutorial\",\"done\"]");
        }
        // The cohort number 1 is logged as COHORT_2, so the expected list fixes that offset; the
        // demographic pair is logged as key=value.
        SDK.Invoke(igawId, "setCustomCohort", "[1,\"v\"]");
        SDK.Invoke(igawId, "setDemographic", "[\"gender\",\"m\"]");
        assertEquals(List.of("firstTimeExperience tutorial", "firstTimeExperience tutorial", "firstTimeExperience tutorial done",
                "retention tutorial", "retention tutorial", "retention tutorial done",
                "setCustomCohort COHORT_2=v", "setDemographic gender=m"), got("IgawAdbrix"));
    }

    @Test
    public void showPopUpRunsOnUiThread() throws Exception {
        // The call is made from a thread other than main. The log must stay empty until the main
        // looper is drained, which shows the popup work is posted to the UI thread.
        Thread game = new Thread(() -> SDK.Invoke(igawId, "showPopUp", "space-1"));
        game.start();
        game.join();
        assertFalse(got("IgawLiveOps").contains("showPopUp space-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got("IgawLiveOps").contains("showPopUp space-1"));
    }

    @Test
    public void deferredDeepLinkOpensView() {
        ((IGAW) SDK.getSdk(igawId)).onReceiveDeeplink("mygame://event?id=5");
        // The deep link was handed straight to the proxy callback. The activity it starts must be
        // a browsable VIEW intent carrying the same URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mygame://event?id=5", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void installReferrerReachesReceiver() {
        // A broadcast with the install-referrer action must be logged as the action plus the
        // referrer extra once the main looper runs.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.android.vending.INSTALL_REFERRER referrer=utm_source=ad"), got("IgawReceiver"));

        // A direct MultiReceiver call with another action must add no IgawReceiver entry, so the
        // count stays at one.
        new MultiReceiver().onReceive(activity, new Intent("other.ACTION").putExtra("referrer", "x"));
        assertEquals(1, got("IgawReceiver").size());
    }
}
