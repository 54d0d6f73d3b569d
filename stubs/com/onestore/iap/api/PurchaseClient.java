/*
 * Stand-in for the ONE store in-app purchase SDK and the store app behind it, which the game
 * adds at build time. It answers unpaid: nothing is owned until a purchase screen result that a
 * test makes is handed to PurchaseClient.handlePurchaseData.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PurchaseClient {
    private static final String TAG = "PurchaseClient";
    /** The store's purchase screen and the extras of its result. */
    public static final String ACTION_PURCHASE = "com.onestore.iap.PURCHASE";
    public static final String EXTRA_PURCHASE_DATA = "purchaseData";
    public static final String EXTRA_PURCHASE_SIGNATURE = "purchaseSignature";

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    /** The store app's unconsumed purchases by purchase id, each with its product type. */
    private static final Map<String, PurchaseData> OWNED = new LinkedHashMap<>();
    /**
     * Ownership lives only in these static maps, so every client in the process shares it and it
     * is lost when the process ends, unlike the store, which keeps unconsumed purchases on its
     * side.
     */
    private static final Map<String, String> OWNED_TYPES = new LinkedHashMap<>();

    private final Context mContext;
    private final String mLicenseKey;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PurchaseFlowListener mFlowListener;
    private String mFlowType;

    public PurchaseClient(Context context, String licenseKey) {
        mContext = context;
        mLicenseKey = licenseKey;
    }

    public void connect(final ServiceConnectionListener listener) {
        Log.i(TAG, "connect with license key " + mLicenseKey);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Connecting only checks that the store app is installed and answers on the main
                // thread, unlike the SDK, which binds to the store app's service; this stub
                // therefore never calls onDisconnected.
                if (AppInstaller.isInstalledOneStoreService(mContext))
                    listener.onConnected();
                else
                    listener.onErrorNeedUpdateException();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> list = new ArrayList<>();
        synchronized (OWNED) {
            for (Map.Entry<String, PurchaseData> e : OWNED.entrySet()) {
                if (productType.equals(OWNED_TYPES.get(e.getKey())))
                    list.add(e.getValue());
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
            String productName, String productType, String developerPayload, String gameUserId,
            boolean promotionApplicable, PurchaseFlowListener listener) {
        synchronized (OWNED) {
            for (PurchaseData owned : OWNED.values()) {
                if (owned.getProductId().equals(productId)) {
                    listener.onError(IapResult.RESULT_ITEM_ALREADY_OWNED);
                    return;
                }
            }
        }
        mFlowListener = listener;
        mFlowType = productType;
        Intent intent = new Intent(ACTION_PURCHASE).setPackage(AppInstaller.STORE_PACKAGE)
                .putExtra("productId", productId)
                .putExtra("productName", productName)
                .putExtra("productType", productType)
                .putExtra("developerPayload", developerPayload);
        activity.startActivityForResult(intent, requestCode);
    }

    /** False when the result holds no purchase; else records it as owned and tells the flow listener. */
    public boolean handlePurchaseData(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_PURCHASE_DATA);
        if (json == null || mFlowListener == null)
            return false;
        PurchaseData purchase;
        try {
            purchase = new PurchaseData(json, data.getStringExtra(EXTRA_PURCHASE_SIGNATURE));
        } catch (JSONException e) {
            Log.e(TAG, "bad purchase data", e);
            return false;
        }
        synchronized (OWNED) {
            OWNED.put(purchase.getPurchaseId(), purchase);
            OWNED_TYPES.put(purchase.getPurchaseId(), mFlowType);
        }
        mFlowListener.onSuccess(purchase);
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchase, final ConsumeListener listener) {
        final boolean owned;
        synchronized (OWNED) {
            owned = OWNED.remove(purchase.getPurchaseId()) != null;
            OWNED_TYPES.remove(purchase.getPurchaseId());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (owned)
                    listener.onSuccess(purchase);
                else
                    listener.onError(new IapResult(8, "Item not owned"));
            }
        });
    }
}
