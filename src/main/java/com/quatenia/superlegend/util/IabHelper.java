/*
 * Wraps the Play Store billing service's version 3 interface for "inapp" items and checks every
 * purchase's RSA signature against the key given at construction. Calls that reach the service
 * need startSetup to have connected first, because they go through the stub it stores in mService.
 * A purchase runs in two halves: launchPurchaseFlow records a request code and listener, and the
 * host activity later passes its result to handleActivityResult, which verifies and parses it.
 * Inventory queries and consumes run on their own threads and post results back through a
 * main-looper Handler. All these paths share the mAsyncInProgress flag, so only one runs at a
 * time.
 */
package com.quatenia.superlegend.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3, "inapp" items) through the Play Store's
 * billing service. Set up with {@link #startSetup}; then query owned items,
 * launch a purchase flow and consume what was delivered. Only one asynchronous
 * operation runs at a time; {@link #flagEndAsync()} ends a stuck one.
 * Listeners are called on the main thread, except a purchase flow that fails
 * before it starts, which answers on the calling thread.
 */
public class IabHelper {
	/**
	 * Response codes as the billing service sends them; 0 is the only value that
	 * IabResult.isSuccess and the checks below treat as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Codes the helper makes for failures on its own side of the service call, all negative,
	 * reported through IabResult just like service codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed to every typed service call here, so only one-time "inapp" items are ever queried or
	 * sold.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the Bundles and result Intent extras that the service fills; the helper only reads
	 * them.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * queryInventory passes this key's value into the next getPurchases call and stops once it is
	 * null or empty.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	/**
	 * Application context from the constructor; bindService and unbindService both go through it,
	 * so they pair up.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set by onServiceConnected and cleared on disconnect or dispose; every service call reads it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Worker threads post listener calls through this handler, so queryInventoryAsync and
	 * consumeAsync listeners run on the main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; mAsyncOperation names the running
	 * operation for the error message.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	/** The pending purchase flow: its request code and listener. */
	int mRequestCode;
	/**
	 * Non-null while a purchase flow waits for its result; handleActivityResult and dispose clear
	 * it.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * @param base64PublicKey the app's base64 X.509 RSA public key, which
	 *            checks the signature of every purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than ctx itself, so the helper holds on to no
		// activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and asks whether it sells "inapp" items. The
	 * listener gets that answer, or BILLING_UNAVAILABLE when nothing can be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The listener is answered from this callback when the bind succeeds, and from the code
		// below when it does not.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				int response;
				try {
					// Zero means "inapp" billing works for this package; any other code goes to
					// the listener unchanged, so result.isSuccess() is false.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A failed call becomes -1001 rather than an exception, so the listener is
					// still called.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("In-app billing support: " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};

		// The explicit package limits the bind to the Play Store's own service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			// bindService returns false when no matching service exists; a SecurityException is
			// logged and handled the same way.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "bind billing service error", e);
		}
		if (!bound) {
			// Cleared so dispose does not unbind a connection that was never bound; this failure
			// reaches the listener on the calling thread, before startSetup returns.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With the listener gone, a purchase result that arrives later makes handleActivityResult
		// return false.
		mPurchaseListener = null;
	}

	/**
	 * Asks for a buy intent of the sku and starts it for result with
	 * requestCode; the result comes back through {@link #handleActivityResult}.
	 * An error response goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException when another operation is running, before the service is
		// asked for anything.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			// extraData travels to the service as the purchase's developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts so handleActivityResult can match the result to
				// this flow; the async flag stays set until that happens.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			Log.e(TAG, "launchPurchaseFlow error", e);
			// RemoteException maps to -1001; any other exception, such as a null PendingIntent or
			// a failed send, maps to -1004.
			result = new IabResult(e instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION : IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent.");
		}
		// Reached only on failure, because the success path returns above with the flag still set.
		flagEndAsync();
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the purchase screen's result to the pending flow's listener.
	 * Returns false when requestCode is not the pending flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one that arrives while no flow is pending, is
		// left for other handlers, and the flag is not touched.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// The listener is taken and the flag ended before the callback, so a repeated result is
		// refused and the listener can start the next operation, such as consumeAsync, inside its
		// callback.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// Extras without RESPONSE_CODE count as OK; see getResponseCode.
			int responseCode = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// A purchase needs both the screen's resultCode and the service's response to be OK.
			// For example, RESULT_OK with response 7 gives IabResult(7), and RESULT_CANCELED gives
			// -1005 whatever the response.
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
				} else {
					try {
						purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Lists the owned "inapp" purchases on a worker thread; the listener gets them on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		// Service calls block, so they run off the calling thread.
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced by the exception's result when queryInventory
				// fails; inv then stays null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory();
				} catch (IabException e) {
					result = e.getResult();
				}
				// The flag ends on the worker thread before the post, so a listener can start
				// another operation right away.
				flagEndAsync();
				final IabResult result_f = result;
				final Inventory inv_f = inv;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result_f, inv_f);
					}
				});
			}
		}).start();
	}

	/** Consumes a delivered purchase on a worker thread; the listener gets the result on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token parsed from the purchase JSON identifies the item to the
					// service.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				flagEndAsync();
				final IabResult result_f = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result_f);
					}
				});
			}
		}).start();
	}

	/**
	 * Public so the caller can free the flag when a purchase result never reaches
	 * handleActivityResult; it does not throw even when nothing is running.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void flagStartAsync(String operation) {
		// A second start while one operation runs throws instead of queueing; for example,
		// consumeAsync called during an inventory query.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/** Follows the continuation token; purchases whose signature fails are left out. */
	Inventory queryInventory() throws IabException {
		Inventory inv = new Inventory();
		String continueToken = null;
		try {
			do {
				Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The item list is only checked for presence; each SKU comes from its purchase's
				// JSON instead.
				if (ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST) == null || purchaseDataList == null || signatureList == null)
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				// Purchase data and signatures are paired by index.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					// A purchase with a bad signature is logged and skipped, so the query still
					// succeeds without it.
					if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i)))
						inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
					else
						Log.w(TAG, "Purchase signature verification FAILED: " + purchaseDataList.get(i));
				}
				// A null or empty token ends the loop; otherwise the next page's purchases join
				// the same Inventory.
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/** A missing RESPONSE_CODE means OK; Play may send it as an int or a long. */
	static int getResponseCode(Bundle b) {
		// A null bundle or a missing key means OK.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		// Number covers both Integer and Long, so a Long 7 gives 7; any other type throws
		// ClassCastException.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** SHA1withRSA over signedData with the base64 X.509 public key. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any empty input fails the check without touching the crypto classes.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is a base64 DER X.509 SubjectPublicKeyInfo.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			// The signature arrives base64 encoded; verify returns false when it does not match
			// signedData.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification error", e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
