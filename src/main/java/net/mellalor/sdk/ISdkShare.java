package net.mellalor.sdk;

import android.app.Activity;

/**
 * Share and invite operations. The game registers a proxy that implements it; none ships here.
 */
public interface ISdkShare extends ISdkProxy {
    void Share(Activity mainActivity, String arg);

    void Invite(Activity mainActivity, String arg);
}
