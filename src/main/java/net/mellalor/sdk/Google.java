/*
 * Connects the game to Google Sign-In and in-app billing and reports results back as game events:
 * OnSdkInit, OnSdkLogin and OnSdkPay. checkInit builds the sign-in client from the config's
 * clientId and starts billing setup with the single IabProcessor listener; a successful setup
 * registers a purchases-updated receiver and queries the inventory. Pay launches a purchase flow
 * whose developer payload packs payUrl|price|ext, and each finished or owned purchase starts an
 * UpdateOrderThread that posts the order to payUrl and consumes the item once the server accepts
 * it. Billing state lives in static fields shared by every instance and the nested listener, and
 * onActivityDestroy unregisters the receiver and disposes the helper. onActivityResult sends the
 * sign-in request code to login handling and every other code to the billing helper.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.quatenia.superlegend.util.IabHelper;
import com.quatenia.superlegend.util.IabResult;
import com.quatenia.superlegend.util.Inventory;
import com.quatenia.superlegend.util.Purchase;

import java.net.URLEncoder;
import java.util.List;

import net.mellalor.sdk.util.JsonTable;

public final class Google extends SdkProxy implements ISdkAuth,ISdkActivityResultListener,ISdkPay,ISdkActivityLifeListener{
	private static final String LOG_TAG = SDK.LOG_TAG + "." + Google.class.getSimpleName();
	/** 相关参数键名 */
	private static final String PUBLIC_KEY = "PUBLIC_KEY";
	/**
	 * Config key whose value is passed to requestIdToken. checkInit fails when it is missing or
	 * empty.
	 */
	private static final String FN_CLIENT_ID = "clientId";
	private GoogleSignInClient mSignClient ;
	/**
	 * Shared billing helper. It is null before setup and after onActivityDestroy, and each
	 * listener callback checks for that before using it.
	 */
	private static IabHelper _Iab;
	private static final IabProcessor _IabProcessor = new IabProcessor();

	/**
	 * Billing setup state: 0 means never started, 1 means set up, and -1 means setup failed
	 * without an earlier success. Any other value is the time in milliseconds before which
	 * checkInit will not start another setup.
	 */
	private static long _InitResult = 0;
	/**
	 * Product id of the latest Pay call, reported as pid by onIabPurchaseFinished. A later Pay
	 * call overwrites it for every purchase still in flight.
	 */
	private static String igapid;
	/**
	 * The account center, exit view and channel getters are not supported here; they report false
	 * or null.
	 */
	@Override
	public boolean ShowAccountCenter(Activity activity, String arg) {
		return false;
	}

	@Override
	public boolean ShowExitView(Activity activity, String arg) {
		return false;
	}

	@Override
	public String GetChannel(Activity activity, String arg) {
		return null;
	}
	@Override
	public String GetSubChannel(Activity activity, String arg) {
		return null;
	}


	@Override
	public boolean checkInit(Activity activity,JsonTable cfg) {
		// A non-null client means init already ran. In that case it returns true without resending
		// OnSdkInit or touching billing.
		if (mSignClient != null){
			Log.i(LOG_TAG, "init check");
			return true;
		}

		Log.i(LOG_TAG, "init begin");
		if (cfg == null) {
			Log.e(LOG_TAG, " Google.checkInit, arg 2 JsonTable can not be null");
			return false;
		}

		String clientId = cfg.getString(FN_CLIENT_ID);
		if (clientId==null||clientId.isEmpty()) {
			Log.e(LOG_TAG, " Google.checkInit, arg 2 JsonTable can not get ["+ FN_CLIENT_ID	+ "] for client id");
			return false;
		}

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(clientId)
				.requestEmail()
				.build();
		mSignClient = GoogleSignIn.getClient(activity, gso);

		// init pay
		if(_InitResult != 1 && _InitResult <= System.currentTimeMillis()){
			_InitResult = System.currentTimeMillis() + 15000;
			_Iab = new IabHelper(SDK.mainActivity(), cfg.getString(PUBLIC_KEY));
			_Iab.enableDebugLogging(true);
			_Iab.startSetup(_IabProcessor);
			Log.i(LOG_TAG, "init done");
		}

		// OnSdkInit reports 0 even when billing setup was skipped. The billing outcome arrives
		// later through onIabSetupFinished.
		sendToGame("OnSdkInit", "0");
		return true;
	}




	@Override
	public String Invoke(Activity activity, String name, String arg) {
		String ret = null;
		switch (name) {
			case "Login":
				ret = String.valueOf(Login(activity, arg));
				break;

			case "Logout":
				ret = String.valueOf(Logout(activity, arg));
				break;
		}
		return ret;
	}


	@Override
	public void Dispose(Activity activity) {
		// Clearing the client after sign-out makes the next checkInit build a new one.
		if(mSignClient == null)
			return;

		mSignClient.signOut();
		mSignClient = null;
	}


	@Override
	public boolean Login(Activity activity, String arg) {
		Log.i(LOG_TAG, "login start");
		if(mSignClient == null){
			Log.e(LOG_TAG, "you must init first");
			return false;
		}

		// A true return only means the picker was launched. The account arrives in
		// onActivityResult under REQUEST_CODE_GOOGLE_SIGIN.
		Intent i = mSignClient.getSignInIntent();
		activity.startActivityForResult(i, SdkActivity.REQUEST_CODE_GOOGLE_SIGIN);
		Log.i(LOG_TAG, "login end");
		return true;
	}

	@Override
	public boolean Logout(Activity activity, String arg) {
		Log.i(LOG_TAG, "logout start");
		if(mSignClient == null){
			Log.e(LOG_TAG, "you must init first");
			return false;
		}

		mSignClient.signOut();

		Log.i(LOG_TAG, "logout end");
		return true;
	}

	@Override
	public boolean Pay(final Activity activity, final String pay){
		Log.e("SDKPay", "xxxxxxxxxxxxxxxx");
		// The pay argument is read by index: 0 is the product id, 1 the price, 4 the order URL and
		// 6 ext. A true return means only that the worker thread started, and the outcome reaches
		// the game as OnSdkPay.
		final JsonTable payInfo = new JsonTable(pay);

		igapid = payInfo.getString(0);
		final String payUrl = payInfo.getString(4);
		final String pid = payInfo.getString(0);
		final String price = payInfo.getString(1);
		final String ext = payInfo.getString(6);

		new Thread() {
			public void run() {
				Log.i("ContentValues", "Pay Begin : price:" + price + " productId=" + pid + "  ext=" + (ext == null ? "null" : ext));
				try {
					// Refuses unless setup finished successfully (_InitResult is 1 and the stored
					// setup response is 0) and the helper has not been disposed.
					if (_InitResult != 1 || _Iab == null || _IabProcessor.initRet != 0) {
						Log.i("ContentValues", "Pay status err : initRet=" + _InitResult + " _Iab=" + (_Iab != null) + "  iabRet=" + _IabProcessor.initRet);
						UiUtil.showToast(SDK.mainActivity(), "결제 서비스를 이용할 수 없습니다!");
						return;
					}
					if (ext == null) {
						UiUtil.showToast(SDK.mainActivity(), "결제 중 오류가 발생하였습니다!");
						return;
					}

					_Iab.flagEndAsync();
					// Example payload: payUrl P, price "1.99" and ext "abc" give "P|1.99|abc".
					// UpdateOrderThread splits this on the first two '|', so payUrl and price must
					// not contain '|', while ext may.
					_Iab.launchPurchaseFlow(SDK.mainActivity(), pid, 1, _IabProcessor, payUrl + "|" + price + "|" + ext);
				} catch (Exception e1) {
					UiUtil.showToast(SDK.mainActivity(), "영수증 생성 중 오류가 발생하였습니다!");
					e1.printStackTrace();
				}
				super.run();
			}
		}.start();
		return true;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "sign result begin");
		if (requestCode == SdkActivity.REQUEST_CODE_GOOGLE_SIGIN){
			JsonTable cbInfo = new JsonTable(0, 5);
			try {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				GoogleSignInAccount account = task.getResult(ApiException.class);
				Log.i(LOG_TAG, account.getId());
				// Both uuid and nick carry the account id.
				cbInfo.set(FN.RET, 0);
				cbInfo.set(FN.UUID, account.getId());
				cbInfo.set(FN.NICK, account.getId());
				cbInfo.set(FN.EMAIL,account.getEmail());
				Log.e(LOG_TAG,account.getEmail());
			} catch (Exception e) {
				Log.e(LOG_TAG, "sign error : ", e);
				int code = 1;
				if(e instanceof ApiException){
					code = ((ApiException) e).getStatusCode();
				}
				// A status of 0 is replaced by RET_CODE_COM_ERR, so a failure never reports ret 0,
				// which is the success value. Exceptions that are not ApiException report 1.
				cbInfo.set(FN.RET, code == 0 ? RET_CODE_COM_ERR : code);
				cbInfo.set(FN.ERROR, e.getMessage());
			}
			sendToGame("OnSdkLogin", cbInfo);
		}else{
			// Any other request code is treated as a possible purchase-flow result.
			if (_Iab != null) {
				_Iab.handleActivityResult(requestCode, resultCode, data);
			}
		}

	}

	/**
	 * Starts an asynchronous consume whose result arrives in onConsumeFinished. The success toast
	 * is shown straight away, without waiting for that result.
	 */
	private static void ConsumeItem(Purchase info)
	{
		Log.i("ContentValues", "IapHelper ConsumeItem");
		if (_Iab == null){
			return;
		}

		_Iab.flagEndAsync();
		_Iab.consumeAsync(info, _IabProcessor);

		UiUtil.showToast(SDK.mainActivity(), "결제 성공하였습니다.");
	}


	@Override
	public void onActivityCreate(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroy(Activity activity) {
		Log.d("ContentValues", "onDestroy : unRegisterReceiver.");
		_IabProcessor.unregisterReceiver();

		Log.d("ContentValues", "onDestroy : dispose IabHelper.");
		if (_Iab != null) {
			_Iab.dispose();
			_Iab = null;
		}
	}

	/**
	 * A single instance serves as the listener for every billing callback and as the receiver for
	 * purchase-update broadcasts. mRegCtx is the context it is registered with, and initRet holds
	 * the setup response code.
	 */
	private static class IabProcessor extends BroadcastReceiver implements IabHelper.OnIabSetupFinishedListener,
			IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener,
			IabHelper.OnConsumeFinishedListener,
			IabHelper.OnConsumeMultiFinishedListener {

		private Context mRegCtx;
		public int initRet;
		public void unregisterReceiver() {
			// Does nothing until registerReceiver has run.
			if (mRegCtx == null){
				return;
			}
			mRegCtx.unregisterReceiver(this);
		}

		public void registerReceiver(Context ctx) {
			// Removes any earlier registration first, so this receiver is registered with at most
			// one context at a time.
			unregisterReceiver();
			mRegCtx = ctx;
			IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			ctx.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ContentValues", "Received broadcast notification. Querying inventory.");
			// Re-queries the inventory, so owned items are handled again by
			// onQueryInventoryFinished.
			_Iab.queryInventoryAsync(this);
		}

		@Override
		public void onIabSetupFinished(IabResult result) {
			if (_Iab == null) {
				Log.i("ContentValues", "IabHelper.onIabSetupFinished _Iab is disposed!");
				return;
			}

			// Stored before the success check, so Pay can refuse whenever setup returned a nonzero
			// code.
			initRet = result.getResponse();
			if (result.isSuccess()) {

				Log.i("ContentValues", "IabHelper.onIabSetupFinished success");

				registerReceiver(SDK.mainActivity());
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.i("ContentValues", "IabHelper Setup successful. Querying inventory.");
				_Iab.queryInventoryAsync(this);
				_InitResult = 1;
			} else {
				Log.i("ContentValues", "IabHelper.onIabSetupFinished failed : " + result.getResponse() + ", " + result);
				// A later failed setup does not undo an earlier success.
				if(_InitResult != 1){
					_InitResult = -1;
				}
			}
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			if (_Iab == null) {
				Log.w("ContentValues", "IabHelper.onQueryInventoryFinished _Iab is disposed!");
				return;
			}

			// The context is needed for the shared preferences below, and it is only set once the
			// receiver has been registered after a successful setup.
			if (mRegCtx == null) {
				Log.w("ContentValues", "IabHelper.onQueryInventoryFinished mRegCtx not registed!");
				return;
			}

			if (result.isSuccess()) {
				List<String> listTmp = inv.getAllOwnedSkus();
				Log.i("ContentValues", "IabHelper.onQueryInventoryFinished inv.getAllOwnedSkus().size()=" + listTmp.size());
				SharedPreferences pref = mRegCtx.getSharedPreferences("Clear", Context.MODE_PRIVATE);
				Log.e("ContentValues", "IabHelper.onQueryInventoryFinished failed : " + pref.getBoolean("clear", false));
				// consume everything still owned once, on the first successful query
				if (!pref.getBoolean("clear", false)) {
					Log.i("ContentValues", "IabHelper.onQueryInventoryFinished begin clear");
					for (int i = 0; i < listTmp.size(); i++) {
						Purchase pp = inv.getPurchase(listTmp.get(i));
						ConsumeItem(pp);
					}
					SharedPreferences.Editor edit = pref.edit();
					edit.clear();
					edit.putBoolean("clear", true);
					edit.commit();

					Log.i("ContentValues", "IabHelper.onQueryInventoryFinished end clear");
				}

				// Every owned item, including any just consumed in the pass above, gets its own
				// order upload thread.
				for (int i = 0; i < listTmp.size(); i++) {
					Purchase pp = inv.getPurchase(listTmp.get(i));

					Log.i("ContentValues", "IabHelper.onQueryInventoryFinished update order :" + pp.toString());
					(new UpdateOrderThread(pp)).start();
				}
				Log.i("ContentValues", "IabHelper.onQueryInventoryFinished was successful.");

			} else {
				Log.e("ContentValues", "IabHelper.onQueryInventoryFinished failed : " + result.getResponse() + ", " + result);
			}
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("ContentValues", "IabHelper.onIabPurchaseFinished : " + result + ", purchase: " + purchase);

			// A disposed helper is reported to the game as payCallback -1.
			if (_Iab == null) {
				Log.w("ContentValues", "IabHelper.onIabPurchaseFinished _Iab is disposed!");
				JsonTable table_fail = new JsonTable(0, 1);
				table_fail.set("payCallback", -1);
				SDK.sendToGame("OnSdkPay",table_fail.toJson());

				return;
			}

		    if (result.isSuccess())
			{
				String ext = purchase.getDeveloperPayload();
				// A purchase whose payload is empty cannot be uploaded, so it is reported as
				// payCallback -1.
				if (ext == null || ext.isEmpty()){
					Log.e("ContentValues", "IabHelper.onIabPurchaseFinished Error purchasing. Authenticity verification failed.");
					JsonTable table_fail = new JsonTable(0, 1);
					table_fail.set("payCallback", -1);
					SDK.sendToGame("OnSdkPay",table_fail.toJson());

					return;
				}

				Log.i("ContentValues", "IabHelper.onIabPurchaseFinished successful ext=" + ext);

				JsonTable table = new JsonTable(0, 1);
				table.set("payCallback", 0);
				table.set("oid",purchase.getOrderId());
				// pid comes from the latest Pay call rather than from the purchase itself.
				table.set("pid",igapid);
				table.set("type",purchase.getItemType());
				table.set("cid","google");

				SDK.sendToGame("OnSdkPay",table.toJson());

				(new UpdateOrderThread(purchase)).start();
			} else {
				Log.e("ContentValues", "IabHelper.onIabPurchaseFinished Error: " + result.getResponse());

				// The toast depends on the stored setup response, not on this purchase's response
				// code.
				if(initRet == 3 || initRet == 2){
					UiUtil.showToast(SDK.mainActivity(), "결제 서비스를 이용할 수 없습니다!");
				}

				JsonTable table_fail = new JsonTable(0, 1);
				// Here payCallback is the response code as a string, while the other branches set
				// the numbers 0 or -1.
				table_fail.set("payCallback", String.valueOf(result.getResponse()));
				SDK.sendToGame("OnSdkPay",table_fail.toJson());
			}
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("ContentValues", "IabHelper.onConsumeFinished : " + purchase + ", result: " + result);

			if (_Iab == null) {
				Log.w("ContentValues", "IabHelper.onConsumeFinished _Iab is disposed!");
				return;
			}

			if (result.isSuccess()) {
				Log.d("ContentValues", "IabHelper.onConsumeFinished successful.");
			} else {
				Log.e("ContentValues", "IabHelper.onConsumeFinished Error while consuming: " + result.getResponse());
			}
		}

		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			Log.d("ContentValues", "IabHelper.onConsumeMultiFinished : " + purchases.size() + ", result: " + results.size());

			if (_Iab == null) {
				Log.w("ContentValues", "IabHelper.onConsumeMultiFinished _Iab is disposed!");
				return;
			}
		}
	}

	/**
	 * Posts one purchase to the order URL taken from its payload and consumes it once the server
	 * answers SUCCESS or ErrorRepeat.
	 */
	private static class UpdateOrderThread extends Thread {
		private Purchase mPurchase;

		public UpdateOrderThread(Purchase purchase) {
			mPurchase = purchase;
		}

		public void run() {
			// Prepares a looper on this worker thread before anything else runs.
			Looper.prepare();
			if (mPurchase == null) {
				super.run();
				return;
			}

			// payload format: payUrl|price|ext
			String developerPayload = mPurchase.getDeveloperPayload();

			int start = 0;
			// Example: "P|1.99|abc" yields payUrl "P", price "1.99" and ext "abc". Everything
			// after the second '|' becomes ext.
			int end = developerPayload.indexOf('|');
			String payUrl = developerPayload.substring(start, end);

			start = end + 1;
			end = developerPayload.indexOf('|', start);
			String price = developerPayload.substring(start, end);

			String ext = developerPayload.substring(end+1);

			try {
				StringBuilder sb = new StringBuilder();
				// Form body: the signature and the original purchase JSON are URL-encoded as
				// UTF-8, while price, oid and ext are appended as they are.
				sb.append("platform=").append("google");
				sb.append("&price=").append(price);
				sb.append("&oid=").append(mPurchase.getOrderId());
				sb.append("&ext=").append(ext);
				sb.append("&sign=").append(URLEncoder.encode(mPurchase.getSignature(), "UTF-8"));
				sb.append("&data=").append(URLEncoder.encode(mPurchase.getOriginalJson(), "UTF-8"));
				Log.i("ContentValues", "UpdateOrder begin post : " + payUrl + "?" + sb);
				String ret = HttpUtil.post(payUrl, sb.toString());
				Log.i("ContentValues", "UpdateOrder end post : " + ret);

				// Both answers lead to consuming the item. Any other non-empty answer neither
				// consumes nor retries, so the item stays owned and comes back on the next
				// inventory query.
				if ("SUCCESS".equals(ret) || "ErrorRepeat".equals(ret))
				{
					ConsumeItem(mPurchase);
				}else if (ret == null || ret.isEmpty()) {
					// no answer from the server: retry up to 5 times, 10 seconds apart
					for (int i = 0; i < 5; i++) {
						try{
							Thread.sleep(10000);
						}catch (InterruptedException e ) {
							e.printStackTrace();
						}

						Log.i("ContentValues", "UpdateOrder begin post " + i + " : " + payUrl + "?" + sb.toString());
						// Retries use the overload that takes an explicit charset.
						ret = HttpUtil.post(payUrl, sb.toString(), "utf-8");
						Log.i("ContentValues", "UpdateOrder end post " + i + " : " + ret);
						if ("SUCCESS".equals(ret) || "ErrorRepeat".equals(ret))
						{
							ConsumeItem(mPurchase);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Looper.loop runs this thread's message queue and returns only when the looper quits,
			// so the thread stays alive after the upload.
			Looper.loop();
			super.run();
		}
	}


}
