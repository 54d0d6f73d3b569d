/*
 * Robolectric tests for the OneStore purchase flow: Init checks, an install prompt when the store
 * app is absent, the purchase screen, posting the order to a server, and consuming purchases so a
 * product can be bought again. setUp clears the static mPurchaseClient field by reflection, so
 * each test starts without a client. It also starts a local Game.OrderServer that answers
 * "SUCCESS" unless a test changes its reply. A purchase is simulated by answering request code
 * 1000 with a built result intent, and background steps are awaited with Game.waitFor.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.onestore.iap.api.AppInstaller;
import com.onestore.iap.api.PurchaseClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneStoreTest {
    private static final String CONFIG = "[{\"sdkNm\":\"OneStore\",\"clientId\":\"c\",\"clientSecret\":\"s\",\"licenseKey\":\"k\"}]";
    private Activity activity;
    private int oneStoreId;
    private Game.OrderServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        Game.start();
        oneStoreId = SDK.getSdkId(OneStore.class);
        // Passing null as the instance to Game.setField targets the static field. The test below
        // clears it again later to force a new connection.
        Game.setField(OneStore.class, null, "mPurchaseClient", null);
        server = new Game.OrderServer("SUCCESS");
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so each test's order server is closed.
        server.close();
    }

    /**
     * Registers a package under the store's package name with the shadow package manager, so the
     * store app counts as installed.
     */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = AppInstaller.STORE_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(store);
    }

    private Intent pay(String pid) {
        // The Pay arguments in order are product id, price "1200", name, an empty field, the order
        // server URL, a description and an extra value; the price and extra reappear in the posted
        // body. Pay must return true and start the purchase screen for a result with code 1000.
        assertTrue(SDK.Pay(oneStoreId, "[\"" + pid + "\",\"1200\",\"Gem\",\"\",\"" + server.url() + "\",\"Gem pack\",\"ext-1\"]"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, screen.requestCode);
        return screen.intent;
    }

    /** The purchase screen's answer when the buyer pays. */
    private static Intent paid(Intent screen, String n) throws Exception {
        // Copies productId and developerPayload from the screen's own extras, so the answer
        // matches the request. n varies the orderId, purchaseId and signature.
        String json = new JSONObject().put("orderId", "ONE-" + n).put("productId", screen.getStringExtra("productId"))
                .put("purchaseId", "pur-" + n).put("developerPayload", screen.getStringExtra("developerPayload")).toString();
        return new Intent().putExtra(PurchaseClient.EXTRA_PURCHASE_DATA, json)
                .putExtra(PurchaseClient.EXTRA_PURCHASE_SIGNATURE, "sig-" + n);
    }

    /**
     * Waits until exactly count "consumeAsync onSuccess" entries are in the OneStore log; the
     * count covers the whole test.
     */
    private static void waitConsumed(int count) {
        Game.waitFor(() -> ShadowLog.getLogsForTag("OneStore").stream()
                .filter(l -> l.msg.startsWith("consumeAsync onSuccess")).count() == count);
    }

    @Test
    public void initWithoutStoreAppAsksToInstall() {
        // Without a licenseKey Init sends nothing. With CONFIG and no store app installed, two
        // common messages with func OneStore must arrive, init still reports "0", and
        // updateOrInstall opens an https VIEW link.
        SDK.Init(Game.RECEIVER, "[{\"sdkNm\":\"OneStore\",\"clientId\":\"c\",\"clientSecret\":\"s\"}]");
        assertTrue("no licenseKey fails", Game.sent(SDK.MSG_INIT).isEmpty());

        SDK.Init(Game.RECEIVER, CONFIG);
        Game.waitFor(() -> Game.sent(SDK.MSG_COMMON).size() == 2);
        for (String msg : Game.sent(SDK.MSG_COMMON))
            assertTrue(msg, msg.contains("\"func\":\"OneStore\""));
        assertEquals("0", Game.sent(SDK.MSG_INIT).get(0));

        assertNull(SDK.Invoke(oneStoreId, "updateOrInstall", ""));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().startsWith("https://"));
    }

    @Test
    public void payPostsOrderAndConsumes() throws Exception {
        installStore();
        SDK.Init(Game.RECEIVER, CONFIG);
        Game.waitFor(() -> true);
        Intent screen = pay("p1");
        assertEquals("p1", screen.getStringExtra("productId"));

        // A RESULT_OK answer gives a pay message with payCallback 0, the store orderId as oid,
        // type inapp and cid onestore. The server body carries the price, the purchaseId as oid,
        // the ext value and the signature.
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, paid(screen, "1"));
        JSONObject result = new JSONObject(Game.sent(SDK.MSG_PAY).get(0));
        assertEquals(0, result.getInt("payCallback"));
        assertEquals("ONE-1", result.getString("oid"));
        assertEquals("p1", result.getString("pid"));
        assertEquals("inapp", result.getString("type"));
        assertEquals("onestore", result.getString("cid"));
        Game.waitFor(() -> !server.bodies.isEmpty());
        assertEquals("platform=onestore&price=1200&oid=pur-1&ext=ext-1&sign=sig-1", server.bodies.get(0));

        // consumed, so the same product can be bought again
        waitConsumed(1);
        assertEquals("p1", pay("p1").getStringExtra("productId"));
    }

    @Test
    public void unconsumedPurchaseBlocksPayAndIsRestoredOnConnect() throws Exception {
        installStore();
        SDK.Init(Game.RECEIVER, CONFIG);
        Game.waitFor(() -> true);
        // With the server answering FAIL the purchase is not consumed. A second Pay for p2 still
        // returns true, but it sends payCallback 1 and opens no screen.
        server.reply = "FAIL";
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, paid(pay("p2"), "2"));
        Game.waitFor(() -> server.bodies.size() == 1);

        assertTrue(SDK.Pay(oneStoreId, "[\"p2\",\"1200\",\"Gem\",\"\",\"" + server.url() + "\",\"Gem pack\",\"ext-1\"]"));
        assertEquals(1, new JSONObject(Game.sent(SDK.MSG_PAY).get(1)).getInt("payCallback"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        server.reply = "SUCCESS";
        // Clearing the client and running Init again makes it reconnect. The unconsumed purchase
        // is then posted again with an identical body and consumed, after which p2 can be bought
        // normally.
        Game.setField(OneStore.class, null, "mPurchaseClient", null);
        SDK.Init(Game.RECEIVER, CONFIG);
        Game.waitFor(() -> server.bodies.size() == 2);
        assertEquals(server.bodies.get(0), server.bodies.get(1));
        waitConsumed(1);
        assertEquals("p2", pay("p2").getStringExtra("productId"));
    }
}
