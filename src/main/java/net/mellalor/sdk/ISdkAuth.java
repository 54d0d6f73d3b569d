/*
 * Extends the common proxy contract with account operations: login, logout, account center, exit
 * view, and channel and sub-channel queries, each taking a string argument.
 */
package net.mellalor.sdk;

import android.app.Activity;

public interface ISdkAuth extends ISdkProxy {
    boolean Login(Activity mainActivity, String arg);

    boolean Logout(Activity mainActivity, String arg);

    boolean ShowAccountCenter(Activity mainActivity, String arg);

    boolean ShowExitView(Activity mainActivity, String arg);

    String GetChannel(Activity mainActivity, String arg);

    String GetSubChannel(Activity mainActivity, String arg);
}
