/*
 * Connects the game to the ONE store in-app billing client. checkInit checks the config, creates
 * one shared static PurchaseClient and connects it. On connect, the in-app purchases returned by a
 * query are each handed to an UpdateOrderThread. That thread posts the order to a server URL
 * carried in the developer payload and consumes the purchase once the server accepts it. Pay
 * starts a purchase flow with that payload, and the purchase flow listener reports a "payCallback"
 * code to the game through SDK.sendToGame, then starts the same thread on success.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.onestore.iap.api.AppInstaller;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.net.URLEncoder;
import java.util.List;

import net.mellalor.sdk.util.JsonTable;

public final class OneStore extends SdkProxy implements ISdkPay, ISdkActivityResultListener, ISdkActivityLifeListener {
    public static final String LOG_TAG = SDK.LOG_TAG + '.' + OneStore.class.getSimpleName();
    /**
     * API version passed to the query, purchase-flow and consume calls made in this class.
     */
    private static int IAP_API_VERSION = 5;
    /**
     * Static, so the static UpdateOrderThread can reach it. It stays null until checkInit
     * succeeds, and Pay, onActivityResult and the listeners assume checkInit has already set it.
     */
    private static PurchaseClient mPurchaseClient = null;
    private static final String FN_CLIENT_ID = "clientId";
    private static final String FN_CLIENT_SECRET = "clientSecret";
    private static final String FN_LICENSE_KEY = "licenseKey";
    /**
     * Starts at -1 and is set by mBillingSupportedListener when that listener reports.
     */
    private static int isBillingSupport = -1;

    /**
     * Consume results are only logged and nothing reaches the game. A purchase whose consume fails
     * stays unconsumed.
     */
    private static PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.e("OneStore", "consumeAsync onSuccess, " + purchaseData.toString());
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e("OneStore", "queryPurchasesAsync onError, " + iapResult.toString());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 无法连接ONE store服务");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 应用状态异常下请求支付");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 需要更新ONE store客户端 ");
        }
    };


    /**
     * Returns true at once when a client already exists. Otherwise clientId, clientSecret and
     * licenseKey must each be present and non-empty, though only licenseKey is passed to the
     * client.
     */
    @Override
    public boolean checkInit(Activity activity, JsonTable jsonTable) {
        Log.e("SDK", "OneStorecheckInit");
        if (mPurchaseClient != null) {
            Log.i(LOG_TAG, "init check");
            return true;
        }
        if (jsonTable == null) {
            Log.e(LOG_TAG, "OneStore.checkInit arg 2 JsonTable can not be null");
            return false;
        }
        Log.i(LOG_TAG, "OneStore init begin");
        String clientId = jsonTable.getString(FN_CLIENT_ID);
        if (clientId == null || clientId.isEmpty()) {
            Log.e(LOG_TAG, " OneStore.checkInit, can not get [" + FN_CLIENT_ID + "] for client id");
            return false;
        }
        String clientSecret = jsonTable.getString(FN_CLIENT_SECRET);
        if (clientSecret == null || clientSecret.isEmpty()) {
            Log.e(LOG_TAG, " OneStore.checkInit, can not get [" + FN_CLIENT_SECRET + "] for client secret");
            return false;
        }
        String licenseKey = jsonTable.getString(FN_LICENSE_KEY);
        if (licenseKey == null || licenseKey.isEmpty()) {
            Log.e(LOG_TAG, " OneStore.checkInit, can not get [" + FN_LICENSE_KEY + "] for license key");
            return false;
        }

        // A missing store service only notifies the game through sendComFunc; initialization still
        // goes on to create and connect the client.
        if (!AppInstaller.isInstalledOneStoreService(activity)) {
            Log.e("SDK", "AppInstaller");
            sendComFunc("OneStore");
        }
        // Connecting is asynchronous, so true means only that the client was created; the
        // connection outcome arrives in mServiceConnectionListener.
        mPurchaseClient = new PurchaseClient(activity, licenseKey);
        mPurchaseClient.connect(mServiceConnectionListener);
        Log.e("SDK", "OneStorecheckInitEnd");
        return true;
    }


    /**
     * Only "updateOrInstall" is handled; any other name does nothing, and every call returns null.
     */
    @Override
    public String Invoke(Activity activity, String functionName, String param) {
        String result = null;
        switch (functionName) {
            case "updateOrInstall": {
                AppInstaller.updateOrInstall(activity);
                break;
            }
        }
        return result;
    }

    /**
     * The purchase flow is launched with this code and onActivityResult ignores every other code,
     * so both uses must share this one value.
     */
    private int PURCHASE_REQUEST_CODE = 1000;

    /**
     * Builds the product id followed by the in-app type string, the same form that isValidPayload
     * compares against.
     */
    private String generatePayload(String productId) {
        return productId + IapEnum.ProductType.IN_APP.getType();
    }

    /**
     * Null gives false. Otherwise the result is true only when the developer payload equals the
     * product id plus the in-app type string.
     */
    private boolean isValidPayload(PurchaseData purchase) {
        if (purchase == null)
            return false;

        if (purchase.getDeveloperPayload().equals(purchase.getProductId() + IapEnum.ProductType.IN_APP.getType()))
            return true;

        return false;
    }

    /**
     * param is read as a JSON array by index: 0 is the sku and 5 is passed right after it. Indices
     * 4, 1 and 6 build the developer payload.
     */
    @Override
    public boolean Pay(final Activity activity, String param) {

        JsonTable jsonTable = new JsonTable(param);

        String sku = jsonTable.getString(0);

        String subscription = jsonTable.getString(5);
        String productType;

        String developerPayload;
        productType = IapEnum.ProductType.IN_APP.getType();
        // UpdateOrderThread later splits this as postUrl|price|ext, so index 4 must be the post
        // URL and index 1 the price. Neither may contain '|'. For example, "u", "990" and "x" give
        // "u|990|x".
        developerPayload = jsonTable.getString(4) + "|" + jsonTable.getString(1) + "|" + jsonTable.getString(6);

        if (developerPayload == null) {
            Log.e(LOG_TAG, "支付異常！");
            return false;
        }
        // The product type is always in-app. true means only that the flow was launched; the
        // outcome arrives in mPurchaseFlowListener.
        mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, activity, PURCHASE_REQUEST_CODE, sku, subscription, productType, developerPayload, "", false, mPurchaseFlowListener);
        return true;
    }


    /**
     * Results with other request codes are ignored. On RESULT_OK the intent is handed to the
     * client so it can complete the flow. A cancel is only logged and sends nothing to the game
     * from here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.e("requestCode", "requestCode" + requestCode);
        Log.e("resultCode", "resultCode" + resultCode);
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        Log.e(LOG_TAG, "1111111111111");

        if (resultCode == Activity.RESULT_OK) {
            if (!mPurchaseClient.handlePurchaseData(intent)) {
                Log.e(LOG_TAG, "onActivityResult handlePurchaseData false ");
            }
        } else {
            Log.e(LOG_TAG, "onActivityResult user canceled");
        }
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }

    //========================[onestore监听]=============================//
    private PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        // Every connect queries in-app purchases, so purchases from earlier runs that the query
        // returns are posted to the server again.
        @Override
        public void onConnected() {
            Log.e("OneStore", "Service connected");
            Log.e("getPackageName", SDK.mainActivity().getPackageName());
            mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, "inapp", mQueryPurchaseListener);
        }

        @Override
        public void onDisconnected() {
            Log.e("OneStore", "Service Disconnected");
        }

        // Uses the same sendComFunc notice as a missing store service in checkInit.
        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStore", "connect onError, 需要更新ONE store客户端 ");
            sendComFunc("OneStore");
        }
    };

    private PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {

        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.e("OneStore", "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());

            // Each in-app purchase gets its own posting thread; the auto type and all other types
            // are ignored.
            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                // 미소비 상품목록을 단건 복원함.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    new UpdateOrderThread(purchaseDataList.get(i)).start();
                }
            } else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e("OneStore", "queryPurchasesAsync onError, " + iapResult.toString());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 无法连接ONE store服务");
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 应用状态异常下请求支付");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStore", "queryPurchasesAsync onError, 需要更新ONE store客户端 ");
            sendComFunc("OneStore");
        }
    };

    /**
     * Reports one purchase to the game server and then consumes it through the static client, so
     * checkInit must have run first.
     */
    private static class UpdateOrderThread extends Thread {

        private PurchaseData mPurchase;

        public UpdateOrderThread(PurchaseData purchase) {
            mPurchase = purchase;
        }

        @Override
        public void run() {
            if (mPurchase == null) {
                super.run();
                return;
            }

            // payload format: postUrl|price|ext
            String payload = mPurchase.getDeveloperPayload();
            // Splits on the first two '|' only: "u|990|x|y" gives postUrl "u", price "990" and ext
            // "x|y". A payload without two separators throws here, outside the try block below.
            int index1 = payload.indexOf('|');
            String postUrl = payload.substring(0, index1);
            int index2 = payload.indexOf('|', index1 + 1);
            String price = payload.substring(index1 + 1, index2);
            String ext = payload.substring(index2 + 1);
            try {
                // Only the signature is URL-encoded; price, purchase id and ext are sent as they
                // are, so they must already be form-safe.
                String postParams = "platform=onestore"
                        + "&price=" + price
                        + "&oid=" + mPurchase.getPurchaseId()
                        + "&ext=" + ext
                        + "&sign=" + URLEncoder.encode(mPurchase.getSignature(), "UTF-8");
                Log.i(LOG_TAG, "UpdateOrder begin post : " + postUrl + "?" + postParams);
                String result = HttpUtil.post(postUrl, postParams, "utf-8");
                Log.i(LOG_TAG, "UpdateOrder end post : " + result);

                // SUCCESS and ErrorRepeat both count as accepted. Any other non-empty reply is
                // final, and the purchase is then not consumed. Only a null or empty reply is
                // retried, up to 5 times with 10 seconds between tries, for about 50 seconds in
                // total.
                if (!"SUCCESS".equals(result) && !"ErrorRepeat".equals(result)) {
                    if (result != null && !result.isEmpty()) {
                        Log.e(LOG_TAG, "支付订单消耗失败！result：" + result);
                    } else {
                        for (int tryCount = 0; tryCount < 5; tryCount++) {
                            try {
                                // An interrupt only cuts this wait short; the retry still posts
                                // afterwards.
                                Thread.sleep(10000L); // 10秒钟后重试, 50秒以后, 放弃重试
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.i(LOG_TAG, "UpdateOrder begin post " + tryCount + " : " + postUrl + "?" + postParams);
                            result = HttpUtil.post(postUrl, postParams, "utf-8");
                            Log.i(LOG_TAG, "UpdateOrder end post " + tryCount + " : " + result);
                            if ("SUCCESS".equals(result) || "ErrorRepeat".equals(result)) {
                                break;
                            }
                        }
                    }
                }
                // The purchase is consumed only after the server accepts it. Otherwise it stays
                // unconsumed and is posted again when a later connect's query returns it.
                if ("SUCCESS".equals(result) || "ErrorRepeat".equals(result)) {
                    mPurchaseClient.consumeAsync(IAP_API_VERSION, mPurchase, mConsumeListener);
                }
            } catch (Exception e) {
                // Failures from encoding or posting end up here, and the purchase is then left
                // unconsumed.
                e.printStackTrace();
            }

            super.run();
        }

    }


    /**
     * Records the billing-support result as 0 on success, 1 on onError, 2 for a remote exception,
     * 3 for a security exception and 4 when the store client needs an update.
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            Log.e(LOG_TAG, "isBillingSupportedAsync onSuccess");
            isBillingSupport = 0;
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(LOG_TAG, "isBillingSupportedAsync onError, " + iapResult.toString());
            isBillingSupport = 1;
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(LOG_TAG, "isBillingSupportedAsync onError, 无法连接ONE store服务");
            isBillingSupport = 2;
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(LOG_TAG, "isBillingSupportedAsync onError, 应用状态异常下请求支付");
            isBillingSupport = 3;
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(LOG_TAG, "isBillingSupportedAsync onError, 需要更新ONE store客户端");
            isBillingSupport = 4;
        }
    };

    /**
     * Reports "OnSdkPay" to the game with payCallback 0 on success, -1 for an empty payload and 1
     * from each error callback.
     */
    PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.e(LOG_TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());

            String devPayload = purchaseData.getDeveloperPayload();
            // An empty payload holds no server URL to post to, so the purchase is reported as -1
            // and is neither posted nor consumed.
            if (devPayload == null || devPayload.isEmpty()) {
                Log.e(LOG_TAG, "IabHelper.onIabPurchaseFinished Error purchasing. Authenticity verification failed.");

                JsonTable r = new JsonTable(0, 1);
                r.set("payCallback", -1);
                SDK.sendToGame("OnSdkPay", r.toJson());

                return;
            }

            JsonTable r = new JsonTable(0, 1);
            r.set("payCallback", 0);
            r.set("oid", purchaseData.getOrderId());
            r.set("pid", purchaseData.getProductId());
            r.set("type", IapEnum.ProductType.IN_APP.getType());
            r.set("cid", "onestore");
            // The game hears of success before the server post; server confirmation and consume
            // run later in the background thread.
            SDK.sendToGame("OnSdkPay", r.toJson());

            new UpdateOrderThread(purchaseData).start();

        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(LOG_TAG, "launchPurchaseFlowAsync onError, " + iapResult.toString());

            JsonTable r = new JsonTable(0, 1);
            r.set("payCallback", 1);
            SDK.sendToGame("OnSdkPay", r.toJson());
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(LOG_TAG, "launchPurchaseFlowAsync onError, 无法连接ONE store服务 ");

            JsonTable r = new JsonTable(0, 1);
            r.set("payCallback", 1);
            SDK.sendToGame("OnSdkPay", r.toJson());
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(LOG_TAG, "launchPurchaseFlowAsync onError, 应用状态异常下请求支付 ");

            JsonTable r = new JsonTable(0, 1);
            r.set("payCallback", 1);
            SDK.sendToGame("OnSdkPay", r.toJson());
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(LOG_TAG, "launchPurchaseFlowAsync onError, 需要更新ONE store客户端 ");

            JsonTable r = new JsonTable(0, 1);
            r.set("payCallback", 1);
            SDK.sendToGame("OnSdkPay", r.toJson());
        }
    };
}
