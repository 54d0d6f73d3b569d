/*
 * Robolectric tests of the SDK registry and of dispatch, using Probe, a proxy class registered by
 * the test itself. Probe implements the auth, share, listener and receive interfaces and records
 * each call in a static list. setUp registers Probe and keeps its id and instance. tearDown
 * removes it as a listener and unregisters it, because register throws for a class that is already
 * registered. The tests cover Init, lookups by id and name, id reuse after unRegister, and
 * dispatch by interface kind.
 */
package net.mellalor.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.mellalor.sdk.util.JsonTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /** A proxy as a game hands one in: auth, share and broadcasts. */
    public static class Probe extends SdkProxy implements ISdkAuth, ISdkShare, ISdkListener, ISdkReceiveListener {
        static final List<String> calls = new ArrayList<>();

        public boolean checkInit(Activity a, JsonTable args) {
            // args is null when Init names the proxy by id or name alone, and that is recorded as
            // "init null".
            String key = args == null ? null : args.getString("key");
            calls.add("init " + key);
            // The key "throw" makes checkInit throw and "bad" makes it return false, so the tests
            // can reach both failure paths.
            if ("throw".equals(key))
                throw new IllegalStateException(key);
            return !"bad".equals(key);
        }

        public String Invoke(Activity a, String func, String arg) { return func + ":" + arg; }
        public boolean Login(Activity a, String arg) { calls.add("login " + arg); return true; }
        public boolean Logout(Activity a, String arg) { calls.add("logout " + arg); return true; }
        public boolean ShowAccountCenter(Activity a, String arg) { calls.add("account " + arg); return true; }
        public boolean ShowExitView(Activity a, String arg) { calls.add("exit " + arg); return false; }
        public String GetChannel(Activity a, String arg) { return "channel " + arg; }
        public String GetSubChannel(Activity a, String arg) { return "sub " + arg; }
        public void Share(Activity a, String arg) { calls.add("share " + arg); }
        public void Invite(Activity a, String arg) { calls.add("invite " + arg); }
        public void onReceive(Context c, Intent intent) { calls.add("receive " + intent.getAction()); }
    }

    private int id;
    private ISdkProxy probe;

    @Before
    public void setUp() {
        Robolectric.buildActivity(SdkActivity.class).setup();
        Game.start();
        Probe.calls.clear();
        SDK.register(Probe.class);
        id = SDK.getSdkId(Probe.class);
        probe = SDK.getSdk(id);
    }

    @After
    public void tearDown() {
        // The second call covers the new instance that registryCalls registers, which differs from
        // the one kept in setUp.
        SDK.removeListener((ISdkListener) probe);
        SDK.removeListener((ISdkListener) SDK.getSdk(Probe.class));
        SDK.unRegister(Probe.class);
    }

    @Test
    public void initRunsCheckInitByIdNameAndObject() {
        // Five entries: the id, the name, an object with sdkId, an object with sdkNm, and an
        // unknown id 99. The first four run checkInit, 99 runs nothing, and one init result "0" is
        // still sent.
        SDK.Init(Game.RECEIVER, "[" + id + ",\"SdkTest$Probe\",{\"sdkId\":" + id + ",\"key\":\"a\"},"
                + "{\"sdkNm\":\"SdkTest$Probe\",\"key\":\"b\"},99]");
        assertEquals(List.of("init null", "init null", "init a", "init b"), Probe.calls);
        assertEquals(List.of("0"), Game.sent(SDK.MSG_INIT));
    }

    @Test
    public void initErrorPaths() {
        // An empty receiver sends "1" without calling any checkInit.
        SDK.Init("", "[" + id + "]");
        assertEquals("empty receiver", List.of("1"), Game.sent(SDK.MSG_INIT));
        assertTrue(Probe.calls.isEmpty());

        // A checkInit that returns false sends no init message, but the next entry is still
        // checked, giving "init bad" then "init null".
        SDK.Init(Game.RECEIVER, "[{\"sdkId\":" + id + ",\"key\":\"bad\"}," + id + "]");
        assertEquals("a failing checkInit sends nothing", 1, Game.sent(SDK.MSG_INIT).size());
        assertEquals(List.of("init bad", "init null"), Probe.calls);

        // A throwing checkInit sends "1" and stops the list, so the id after it is never checked
        // and the call count reaches three.
        SDK.Init(Game.RECEIVER, "[{\"sdkId\":" + id + ",\"key\":\"throw\"}," + id + "]");
        assertEquals(List.of("1", "1"), Game.sent(SDK.MSG_INIT));
        assertEquals("a throwing checkInit stops Init", 3, Probe.calls.size());
    }

    @Test
    public void registryCalls() throws Exception {
        assertSame(probe, SDK.getSdk("SdkTest$Probe"));
        // A leading dot in the name resolves to the same proxy.
        assertSame(probe, SDK.getSdk(".SdkTest$Probe"));
        assertEquals("SdkTest$Probe", probe.sdkName());
        assertEquals(id, probe.sdkId());
        JSONObject info = new JSONObject(SDK.GetAllSdk()).getJSONObject("SdkTest$Probe");
        assertTrue(info.getBoolean("hasAuth"));
        assertTrue(info.getBoolean("hasShare"));
        assertFalse(info.getBoolean("hasPay"));

        // Registering the same class twice throws IllegalStateException, and registering an
        // interface throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> SDK.register(Probe.class));
        assertThrows(IllegalArgumentException.class, () -> SDK.register(ISdkShare.class));

        // MultiReceiver must pass the broadcast to the registered ISdkReceiveListener.
        new MultiReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("game.PING"));
        assertEquals(List.of("receive game.PING"), Probe.calls);

        // After unRegister the id's slot is empty and the name is gone from GetAllSdk. unRegister
        // on the old instance then returns false, and registering again reuses the freed id.
        assertTrue(SDK.unRegister(Probe.class));
        assertNull(SDK.getSdk(id));
        assertFalse(new JSONObject(SDK.GetAllSdk()).has("SdkTest$Probe"));
        assertFalse(SDK.unRegister(probe));
        SDK.register(Probe.class);
        assertEquals("the freed id is reused", id, SDK.getSdkId(Probe.class));
    }

    @Test
    public void dispatchReachesProxyByKind() {
        // GetChannel and GetSubChannel return values without recording, and ShowExitView returns
        // Probe's false.
        assertEquals("channel a", SDK.GetChannel(id, "a"));
        assertEquals("sub b", SDK.GetSubChannel(id, "b"));
        assertTrue(SDK.Login(id, "l"));
        assertTrue(SDK.Logout(id, "o"));
        assertTrue(SDK.ShowAccountCenter(id, "c"));
        assertFalse(SDK.ShowExitView(id, "e"));
        SDK.Share(id, "s");
        SDK.Invite(id, "i");
        assertEquals("cmd:x", SDK.Invoke(id, "cmd", "x"));
        assertEquals(List.of("login l", "logout o", "account c", "exit e", "share s", "invite i"), Probe.calls);

        int naver = SDK.getSdkId(Naver.class), google = SDK.getSdkId(Google.class);
        // Calls to a proxy that lacks the interface give null or false, and Share to Google adds
        // nothing to Probe's list. After unRegister, Login on the empty slot returns false, so the
        // list stays at six calls.
        assertNull("not an ISdkAuth", SDK.GetChannel(naver, "a"));
        assertFalse(SDK.Pay(naver, "[]"));
        SDK.Share(google, "s");
        SDK.unRegister(Probe.class);
        assertFalse("empty slot", SDK.Login(id, "l"));
        assertEquals(6, Probe.calls.size());
    }
}
