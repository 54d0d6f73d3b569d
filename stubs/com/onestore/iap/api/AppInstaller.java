/*
 * Stand-in for the ONE store in-app purchase SDK and the store app behind it, which the game
 * adds at build time. It answers unpaid: nothing is owned until a purchase screen result that a
 * test makes is handed to PurchaseClient.handlePurchaseData.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInstaller {
    /** The store's service app. */
    public static final String STORE_PACKAGE = "com.skt.skaf.OA00018282";
    static final String INSTALL_PAGE = "https://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp";

    public static boolean isInstalledOneStoreService(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void updateOrInstall(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_PAGE)));
    }
}
