/*
 * Drives the Google SDK proxy through SDK's public calls under Robolectric, using a
 * billing-service double that signs purchases with a fresh RSA key and Game.OrderServer in place
 * of the game's order server. Login is checked through activity results on request code 1001.
 * Purchases use request code 1: the result must pass the signature check, reach the game as a
 * MSG_PAY message, be posted to the order server and then be consumed. Purchases that are already
 * owned are also sent on, both at setup and after a purchases-updated broadcast.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private static final String CLIENT_ID = "client-1.apps.googleusercontent.com";
    private Activity activity;
    private int googleId;
    private KeyPair keys;
    private InAppBillingService billing;
    private Game.OrderServer server;

    @Before
    public void setUp() throws Exception {
        // Game.start runs after the activity setup and clears any messages that setup sent, so
        // sent() only sees this test's messages.
        activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        Game.start();
        googleId = SDK.getSdkId(Google.class);
        // a fresh sign-in client and IAB helper, as on a first start of the game
        SDK.getSdk(googleId).Dispose(activity);
        // Reset by reflection because these are private statics of Google and of its _IabProcessor
        // object.
        Game.setField(Google.class, null, "_InitResult", 0L);
        Game.setField(Google.class, null, "_Iab", null);
        Object processor = Game.field(Google.class, null, "_IabProcessor");
        Game.setField(processor.getClass(), processor, "mRegCtx", null);
        // The billing double signs with the private half, and publicKey() hands the public half to
        // Init, so signatures verify unless a test passes another key.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
        // Answers every POST with SUCCESS, which the tests expect to end in a consume of the
        // posted purchase.
        server = new Game.OrderServer("SUCCESS");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        // A new double for each bind, so owned items start empty in each test.
        billing = new InAppBillingService(app, keys.getPrivate());
        // Same action and package as the intent in IabHelper.startSetup, so its bindService
        // reaches this double; the test that skips this call expects billing to be unavailable.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private void init(String publicKey) {
        // PUBLIC_KEY is the base64 X.509 key that IabHelper checks signatures with.
        SDK.Init(Game.RECEIVER, "[{\"sdkNm\":\"Google\",\"clientId\":\"" + CLIENT_ID + "\",\"PUBLIC_KEY\":\""
                + publicKey + "\"}]");
        // Billing setup finishes in the background, so this waits for a log line of either
        // outcome; waiting on failure too keeps tests without a bound service from timing out.
        Game.waitFor(() -> ShadowLog.getLogsForTag("ContentValues").stream().anyMatch(l ->
                l.msg.contains("onQueryInventoryFinished was successful") || l.msg.contains("onIabSetupFinished failed")));
    }

    private String publicKey() {
        // NO_WRAP keeps the key on one line inside the JSON string.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private List<String> owned() throws Exception {
        // Asks the double directly, bypassing the SDK; an empty item list means every purchase was
        // consumed.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private ShadowActivity.IntentSenderRequest pay(String sku) {
        ShadowActivity shadow = shadowOf(activity);
        // The array holds the SKU, price "1200", name, the order URL at index four and "ext-1"
        // last; the price and ext reappear in the order POST body.
        assertTrue(SDK.Pay(googleId, "[\"" + sku + "\",\"1200\",\"Gem\",\"\",\"" + server.url() + "\",\"\",\"ext-1\"]"));
        // The flow may start only after queued main-thread work, so this polls until the intent
        // sender request shows up.
        Game.waitFor(() -> shadow.getLastIntentSenderRequest() != null);
        return shadow.getLastIntentSenderRequest();
    }

    @Test
    public void loginGivesAccount() throws Exception {
        // Before Init the proxy refuses to log in.
        assertFalse("Login before Init", SDK.Login(googleId, ""));
        bindBilling();
        init(publicKey());
        // Invoke returns strings, so success is "true"; the sign-in screen opens with request code
        // 1001.
        assertEquals("true", SDK.Invoke(googleId, "Login", ""));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);

        // the account a sign-in gives: play-services-auth 20.7.0's factory (id, idToken, email, name, ...)
        GoogleSignInAccount account = GoogleSignInAccount.zaa("uid-7", null, "a@example.com", "A", null, null, null, 0L, "uid-7", new java.util.HashSet<>());
        // A successful result becomes a MSG_LOGIN message with ret 0 and the account's id as uuid.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        JSONObject login = new JSONObject(Game.sent(SDK.MSG_LOGIN).get(0));
        assertEquals(0, login.getInt("ret"));
        assertEquals("uid-7", login.getString("uuid"));
        assertEquals("a@example.com", login.getString("email"));
        assertEquals("Google", login.getString("sdkNm"));

        // Status 12501 on a canceled result reaches the game as ret, together with an error field.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        JSONObject cancelled = new JSONObject(Game.sent(SDK.MSG_LOGIN).get(1));
        assertEquals(12501, cancelled.getInt("ret"));
        assertTrue(cancelled.has("error"));
    }

    @Test
    public void payPostsOrderAndConsumes() throws Exception {
        bindBilling();
        init(publicKey());
        ShadowActivity.IntentSenderRequest flow = pay("gem100");
        // Purchase flows use request code 1, apart from sign-in's 1001.
        assertEquals(1, flow.requestCode);

        // completePurchase gives the signed result Intent that the purchase screen would return.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, billing.completePurchase("gem100"));
        // The MSG_PAY message is already there right after the result is handled; the test waits
        // only for the POST that follows.
        JSONObject paid = new JSONObject(Game.sent(SDK.MSG_PAY).get(0));
        assertEquals(0, paid.getInt("payCallback"));
        assertEquals("GPA.1", paid.getString("oid"));
        assertEquals("gem100", paid.getString("pid"));
        assertEquals("inapp", paid.getString("type"));
        assertEquals("google", paid.getString("cid"));

        Game.waitFor(() -> !server.bodies.isEmpty());
        String body = server.bodies.get(0);
        // Body fields in order: platform, the price from the Pay array, the order id, the ext from
        // the array, then sign and data.
        assertTrue(body, body.startsWith("platform=google&price=1200&oid=GPA.1&ext=ext-1&sign="));
        assertTrue(body, body.contains("&data="));
        // The owned list empties only once the SUCCESS reply has led to a consume.
        Game.waitFor(() -> { try { return owned().isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void badSignatureFails() throws Exception {
        bindBilling();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        // A key from a second key pair, so the double's signatures cannot verify.
        init(Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        pay("gem100");
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, billing.completePurchase("gem100"));
        // -1003 is IabHelper.IABHELPER_VERIFICATION_FAILED, passed to the game as payCallback.
        assertEquals("-1003", new JSONObject(Game.sent(SDK.MSG_PAY).get(0)).getString("payCallback"));
    }

    @Test
    public void payWithoutBillingServiceStartsNoFlow() throws Exception {
        // Without bindBilling, setup reports billing unavailable, and init stops waiting on the
        // failure log.
        init(publicKey());
        assertTrue(SDK.Pay(googleId, "[\"gem100\",\"1200\",\"Gem\",\"\",\"" + server.url() + "\",\"\",\"ext-1\"]"));
        // Pay still returns true; the failure shows only as a toast, and no purchase screen opens.
        Game.waitFor(() -> "결제 서비스를 이용할 수 없습니다!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void ownedPurchasesAreRestoredAtSetupAndOnUpdate() throws Exception {
        bindBilling();
        // The extraData "url|500|ext-5" becomes the developer payload; restoring this purchase
        // takes the order URL, the price and the ext from it, as the POST checked below shows.
        billing.getBuyIntent(3, activity.getPackageName(), "gem5", "inapp", server.url() + "|500|ext-5");
        billing.completePurchase("gem5");
        // gem5 is owned before Init, so setup's inventory query finds it and posts it without any
        // Pay call.
        init(publicKey());
        Game.waitFor(() -> !server.bodies.isEmpty());
        assertTrue(server.bodies.get(0), server.bodies.get(0).startsWith("platform=google&price=500&oid=GPA.1&ext=ext-5"));
        Game.waitFor(() -> { try { return owned().isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
        // gem5 is consumed twice (first-start clear, then the order server's SUCCESS): wait until both have ended
        Game.waitFor(() -> ShadowLog.getLogsForTag("ContentValues").stream()
                .filter(l -> l.msg.startsWith("IabHelper.onConsumeFinished :")).count() == 2);

        billing.getBuyIntent(3, activity.getPackageName(), "gem6", "inapp", server.url() + "|600|ext-6");
        billing.completePurchase("gem6");
        // This broadcast makes the proxy query purchases again, so gem6 is posted and consumed
        // too.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Game.waitFor(() -> server.bodies.size() == 2);
        // Its order id is GPA.2, the double's second purchase.
        assertTrue(server.bodies.get(1), server.bodies.get(1).startsWith("platform=google&price=600&oid=GPA.2&ext=ext-6"));
        Game.waitFor(() -> { try { return owned().isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
    }
}
