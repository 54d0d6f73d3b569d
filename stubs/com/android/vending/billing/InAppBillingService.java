/*
 * Stand-in for the Play Store's billing service behind IInAppBillingService. It sells "inapp"
 * items and answers unpaid: nothing is owned, and a purchase completes only when a test calls
 * completePurchase, which signs it with the private key the test gave the constructor.
 * Nothing binds it by default; a test or the example binds it with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final PrivateKey mSigningKey;
    /** Buy requests not yet completed: sku to developer payload. */
    private final Map<String, String> mPending = new LinkedHashMap<>();
    /** Owned, unconsumed purchases by token: {purchase JSON, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private int mOrderSeq;

    public InAppBillingService(Context context, PrivateKey signingKey) {
        mContext = context;
        mSigningKey = signingKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only type "inapp" counts as supported here, so a "subs" check gets BILLING_UNAVAILABLE,
        // whereas the Play Store's service also supports subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle ret = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != OK) {
            ret.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        } else if (owns(sku)) {
            ret.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            mPending.put(sku, developerPayload);
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            ret.putInt("RESPONSE_CODE", OK);
            ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return ret;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle ret = new Bundle();
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            skus.add(skuOf(owned[0]));
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        ret.putInt("RESPONSE_CODE", OK);
        ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return ret;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /**
     * The buyer pays for a pending sku: the purchase is signed, becomes owned, and the result
     * Intent the purchase screen gives back is returned.
     */
    public synchronized Intent completePurchase(String sku) throws JSONException, GeneralSecurityException {
        String payload = mPending.remove(sku);
        if (payload == null)
            throw new IllegalStateException("no buy request for " + sku);
        String token = "token-" + sku + "-" + (++mOrderSeq);
        String json = new JSONObject()
                .put("orderId", "GPA." + mOrderSeq)
                .put("packageName", mContext.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[]{json, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private boolean owns(String sku) {
        for (String[] owned : mOwned.values()) {
            if (sku.equals(skuOf(owned[0])))
                return true;
        }
        return false;
    }

    private static String skuOf(String json) {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
