/*
 * Adds one payment entry point, with a string argument, to the proxy contract.
 */
package net.mellalor.sdk;

import android.app.Activity;

public interface ISdkPay extends ISdkProxy {
    boolean Pay(Activity mainActivity, String arg);
}
