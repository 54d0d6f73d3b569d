/*
 * Robolectric tests for SdkActivity's static listener registry, its tip dialog on first start and
 * its memory warnings. A listener must get a callback only for the sub-interfaces it implements,
 * and adding the same object twice must still give one call per event.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkActivityTest {
    /** Listens to pause/resume, results, new intents and configuration changes only. */
    static class Probe implements ISdkActivityPauseResumeListener, ISdkActivityResultListener, ISdkActivityIntentListener, ISdkActivityConfigListener {
        /**
         * Records callbacks in the order they arrive; the test compares this list exactly.
         */
        final List<String> calls = new ArrayList<>();
        public void onActivityPause(Activity activity) { calls.add("pause"); }
        public void onActivityResume(Activity activity) { calls.add("resume"); }
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        public void onActivityNewIntent(Activity activity, Intent intent) { calls.add("newIntent " + intent.getAction()); }
        public void onActivityConfigurationChanged(Activity activity, Configuration config) { calls.add("config " + config.orientation); }
    }

    @Test
    public void callbacksReachListenersBySubInterface() {
        Probe probe = new Probe();
        // Added twice on purpose: the expected list holds each event once, so a duplicate add must
        // not double the calls.
        SdkActivity.addListener(probe);
        SdkActivity.addListener(probe);
        try {
            ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class).setup();
            SdkActivity activity = controller.get();
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // The configuration change must keep the same activity instance and reach
            // onActivityConfigurationChanged instead.
            controller.configurationChange(landscape);
            assertSame(activity, controller.get());
            shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
            // Only pause and newIntent are recorded here, because Probe has no stop or destroy
            // callbacks; the "resume" at the head of the list comes from setup.
            controller.pause().newIntent(new Intent("game.OPEN")).stop().destroy();
            assertEquals(List.of("resume", "config " + Configuration.ORIENTATION_LANDSCAPE, "result 5", "pause", "newIntent game.OPEN"), probe.calls);
        } finally {
            // Runs in finally so a failed assertion does not leave the probe registered for later
            // tests; removeListener must return true for a registered listener.
            assertTrue(SdkActivity.removeListener(probe));
        }
    }

    @Test
    public void firstTipShowsOnce() {
        Robolectric.buildActivity(SdkActivity.class).setup();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals("알림", shadowOf(tip).getTitle().toString());
        // Building a second activity must not show the tip again, so only one dialog is shown in
        // total.
        Robolectric.buildActivity(SdkActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void memoryWarningsReachGame() {
        SdkActivity activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        Game.start();
        activity.onLowMemory();
        // onLowMemory is reported as "100", and onTrimMemory passes its level, here 15, through as
        // text.
        activity.onTrimMemory(15);
        assertEquals(List.of("100", "15"), Game.sent(SDK.MSG_MEMORY_WARNING));
    }
}
