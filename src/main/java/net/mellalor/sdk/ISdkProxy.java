/*
 * Common contract for each SDK wrapper: identity by name and id, setup from a JSON table, string
 * command dispatch, and disposal.
 */
package net.mellalor.sdk;

import android.app.Activity;

import net.mellalor.sdk.util.JsonTable;

public interface ISdkProxy {
    String sdkName();

    int sdkId();

    boolean checkInit(Activity mainActivity, JsonTable initArgs);

    String Invoke(Activity mainActivity, String funcName, String arg);

    void Dispose(Activity mainActivity);
}
