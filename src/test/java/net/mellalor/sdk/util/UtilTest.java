/*
 * Robolectric tests for the SDK's helpers: the UiUtil loading dialog and toast, the JsonUtil key
 * readers, SharedPre string storage, and JsonTable parsing, writing and removal. Each test builds
 * its own SdkActivity and checks results through Robolectric's shadows, or by reparsing the
 * written JSON with org.json.
 */
package net.mellalor.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import net.mellalor.sdk.JsonUtil;
import net.mellalor.sdk.R;
import net.mellalor.sdk.SdkActivity;
import net.mellalor.sdk.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void loadingDialogAndToast() {
        Activity activity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        UiUtil.showLoading(activity, "Loading...", false);
        // Runs the tasks queued on the main looper, so anything showLoading posted has run before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", ((TextView) loading.findViewById(R.id.eg_progress_text)).getText().toString());
        UiUtil.dissmissLoading(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());

        UiUtil.showToast(activity, "hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonUtilReadsKeys() throws Exception {
        assertEquals("1", JsonUtil.GetKey("{\"a\":1}", "a"));
        // An absent key reads as an empty string, not null, but GetKey2 throws JSONException when
        // the outer object is missing.
        assertEquals("", JsonUtil.GetKey("{\"a\":1}", "b"));
        assertEquals("x", JsonUtil.GetKey2("{\"o\":{\"k\":\"x\"}}", "o", "k"));
        assertThrows(JSONException.class, () -> JsonUtil.GetKey2("{\"a\":1}", "o", "k"));
    }

    @Test
    public void sharedPreStoresStrings() {
        // Only a Context is needed, so the activity is built without setup().
        Activity activity = Robolectric.buildActivity(SdkActivity.class).get();
        assertEquals("", SharedPre.getSharedPreferences(activity, "prefs", "k"));
        SharedPre.setSharedPreferences(activity, "prefs", "k", "v");
        assertEquals("v", SharedPre.getSharedPreferences(activity, "prefs", "k"));
    }

    @Test
    public void jsonTableParsesAndWrites() throws Exception {
        // The name is single-quoted and holds escaped quotes. getString gives the escapes back as
        // written, while org.json, reading toJson's output below, unescapes them to Gem "x".
        JsonTable t = new JsonTable("{\"id\":7, \"name\":'Gem \\\"x\\\"', \"list\":[1,\"two\",{\"ok\":true}], \"f\":2.5}");
        assertEquals(7, t.getInt("id"));
        assertEquals("Gem \\\"x\\\"", t.getString("name"));
        JsonTable list = t.getTable("list");
        assertEquals(3, list.arraySize());
        assertEquals("two", list.getString(1));
        assertTrue(list.getTable(2).getBool("ok"));
        // An entry with nothing after the colon still parses, and reading it gives null.
        assertNull(new JsonTable("{\"none\":}").getString("none"));
        assertEquals(2.5, t.getDouble("f"), 0);
        assertEquals(0, t.getInt("missing"));

        JSONObject written = new JSONObject(t.toJson());
        assertEquals(7, written.getInt("id"));
        assertEquals("Gem \"x\"", written.getString("name"));
        assertEquals("[1,\"two\",{\"ok\":true}]", written.getJSONArray("list").toString());
        // Writing, reparsing and writing again gives the same text, so the output is stable
        // through a round trip.
        assertEquals(t.toJson(), new JsonTable(t.toJson()).toJson());

        JsonTable built = new JsonTable(0, 2);
        built.set("n", 3);
        built.set("s", "v");
        JsonTable arr = new JsonTable(2, 0);
        // A JsonValue made from "1" is written as the bare number 1, while a String passed to add
        // is written quoted, as the expected [1,"b"] shows.
        arr.add(new JsonValue("1"));
        arr.add("b");
        built.set("a", arr);
        JSONObject parsed = new JSONObject(built.toJson());
        assertEquals(3, parsed.getInt("n"));
        assertEquals("v", parsed.getString("s"));
        assertEquals("[1,\"b\"]", parsed.getJSONArray("a").toString());
        assertEquals("an empty table writes nothing", "", new JsonTable("[]").toJson());
    }

    @Test
    public void jsonTableRemovalsKeepCounts() {
        JsonTable t = new JsonTable();
        JsonValue same = new JsonValue("1");
        t.set("a", same);
        t.set("d", same);
        assertEquals("both keys share one bucket and are removed", 2, t.remove(same));
        assertFalse(t.containsKey("a"));
        assertEquals(0, t.size());

        t.put("none", null);
        assertEquals("a null value adds no key", 0, t.size());
        assertEquals("", t.toJson());

        JsonNode x = new JsonValue("x");
        t.add(x);
        t.add(x);
        t.add("y");
        // Removing through values() changes the table itself: both entries added with x go, which
        // leaves only y at index 0.
        t.values().removeIf(v -> v == x);
        assertEquals(1, t.arraySize());
        assertEquals("y", t.getString(0));
    }
}
