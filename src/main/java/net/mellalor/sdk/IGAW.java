/*
 * Connects string commands and app lifecycle events to the igaworks tracking, commerce and LiveOps
 * libraries. checkInit registers this object as the deferred-link and popup-resource callback and
 * sets notification options. Invoke maps each command name to one library call, reading its
 * argument as text, an integer, a boolean or a JSON array. Resume, pause and destroy open and
 * close tracking sessions, onReceive forwards install-referrer broadcasts, and a deferred link is
 * opened as a browsable view intent.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.IgawReceiver;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductAttrModel;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;
import com.igaworks.interfaces.DeferredLinkListener;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

import java.util.HashMap;
import java.util.Map;

import net.mellalor.sdk.util.JsonNode;
import net.mellalor.sdk.util.JsonTable;

public final class IGAW extends SdkProxy implements
    ISdkAppListener, ISdkActivityPauseResumeListener, ISdkActivityLifeListener, ISdkReceiveListener, 
    DeferredLinkListener, LiveOpsDeepLinkEventListener, LiveOpsPopupResourceEventListener {
    public static final String LOG_TAG = SDK.LOG_TAG + "." + IGAW.class.getSimpleName();

    @Override
    public boolean checkInit(Activity mainActivity, JsonTable initArgs) {

    	Log.e("SDK","IGAWcheckInit");
        IgawCommon.setDeferredLinkListener(mainActivity, this);
        IgawLiveOps.initialize(mainActivity);
        IgawLiveOps.requestPopupResource(mainActivity, this);

        // Notification
        IgawLiveOps.setNotificationOption(mainActivity, 1, -1);

        IgawLiveOps.setStackingNotificationOption(mainActivity, 
        		true, 
        		false, 
        		null, 
        		null, 
        		null, 
        		null);

        // None of the calls above are checked for a result, so initialization always reports
        // success when no exception escapes.
        return true;
    }

    @Override
    public String Invoke(Activity mainActivity, String command, String arg) {
    	Log.e("SDK",command);
        // Command names are matched exactly; a name with no case does nothing and, like every
        // handled command, yields null.
        switch (command) {
            case "setAge":
                // The argument must be a decimal integer string such as "25", since
                // Integer.parseInt throws on anything else, including null, and the exception
                // leaves Invoke.
                IgawCommon.setAge(Integer.parseInt(arg));
                break;

            case "setGender":
                IgawCommon.setGender(Integer.parseInt(arg));
                break;

            case "setUserId":
                // A null user id is ignored rather than passed to the library.
                if (null != arg) {
                	IgawCommon.setUserId(mainActivity, arg);
                }
                break;

            case "adbrixSetAge":
            	IgawAdbrix.setAge(Integer.parseInt(arg));
                break;

            case "adbrixSetGender":
            	IgawAdbrix.setGender(Integer.parseInt(arg));
                break;

            case "flush":
                IgawAdbrix.flush();
                break;

            case "setDemographic": {
            	// ensureArg with a count returns the parsed array or null, and on null the command
            	// is dropped without a call; for example, ["level","10"] becomes
            	// setDemographic("level","10").
            	JsonTable argTb = ensureArg(arg, 2);
                if (null == argTb) {
                    break;
                }

                String key = argTb.getString(0);
                String value = argTb.getString(1);
                IgawAdbrix.setDemographic(key, value);
            }
                break;

            case "firstTimeExperience":
            	if (ensureArg(arg)) {
	            	// Accepts a plain name or a JSON array: ["a","b"] calls the two-argument form,
	            	// ["a"] is unwrapped to "a" for the one-argument form, and any other string is
	            	// passed as is.
	            	if (isMultiArg(arg)) {
	            		JsonTable argTb = new JsonTable(arg);		
	            		if (argTb.arraySize() > 1) {
	                        String key = argTb.getString(0);
	                        String value = argTb.getString(1);
	                        IgawAdbrix.firstTimeExperience(key, value);
	                        // This break leaves the whole switch, so the one-argument call below
	                        // is skipped.
	                        break;
	            		}            		
	            		arg = argTb.getString(0);
	            	}
	            	IgawAdbrix.firstTimeExperience(arg);
            	}
                break;

            case "retention":
            	if (ensureArg(arg)) {
	            	if (isMultiArg(arg)) {
	            		JsonTable argTb = new JsonTable(arg);		
	            		if (argTb.arraySize() > 1) {
	                        String key = argTb.getString(0);
	                        String value = argTb.getString(1);
	                        IgawAdbrix.retention(key, value);
	                        break;
	            		}            		
	            		arg = argTb.getString(0);
	            	}
	            	IgawAdbrix.retention(arg);
            	}
                break;

            case "setCustomCohort": {

                JsonTable argTb = ensureArg(arg, 2);
                if (null == argTb) {
                    break;
                }

                // The first element is an ordinal into CohortVariable.values(), so 0 picks the
                // first declared constant; the second element is the value.
                ADBrixInterface.CohortVariable key = ADBrixInterface.CohortVariable.values()[argTb.getInt(0)];
                String value = argTb.getString(1);
                IgawAdbrix.setCustomCohort(key, value);
            }
                break;

            case "purchase": {

                Log.e("purchase arg", arg);
                // Expected shape is [orderId, productArray, paymentCode], where productArray is
                // [productId, name, price, priceCurrency, quantity, currency, categoryId, optional
                // attribute object].
                JsonTable igawTb = ensureArg(arg, 3);

                if (null == igawTb) {
                    break;
                }

                JsonTable productTb = igawTb.getTable(1);
                // Indices 0 to 6 of the product array are read below, so fewer than seven entries
                // abort the purchase.
                if (null == productTb || productTb.arraySize() < 7) {
                    Log.e(LOG_TAG, "purchase arg 2 must be a table array whith more than 7 elements");
                    break;
                }

                HashMap attrMap = null;

                // An eighth element that is a non-empty object is copied key by key into a map of
                // raw values through JsonNode.value(); otherwise attrData stays null.
                if (productTb.arraySize() >= 8) {
                    JsonTable attrTb = productTb.getTable(7);
                    if (null != attrTb && attrTb.tableSize() > 0) {
                        attrMap = new HashMap();
                        for (Map.Entry entry : attrTb.entrySet()) {
                            attrMap.put(entry.getKey(), ((JsonNode) entry.getValue()).value());
                        }

                    }
                }

                IgawCommerceProductAttrModel attrData = null == attrMap ? null : new IgawCommerceProductAttrModel(attrMap);

                String orderID = igawTb.getString(0);

                String productID = productTb.getString(0);
                String productName = productTb.getString(1);
                double price = productTb.getDouble(2);
                double priceCurrency = productTb.getDouble(3);
                int quantity = productTb.getInt(4);
                String currencyString = productTb.getString(5);
                String categoryID = productTb.getString(6);

                IgawCommerceProductCategoryModel category = IgawCommerceProductCategoryModel.create(categoryID);
                IgawCommerceProductModel product = IgawCommerceProductModel.create(productID, productName, price, priceCurrency, quantity, currencyString, category, attrData);
                              
                String paymentCode = null;
                IgawCommerce.IgawPaymentMethod payment = null;
                // The payment code is optional; without a third element the purchase is reported
                // with a null payment method.
                if (igawTb.arraySize() > 2) {
                    paymentCode = igawTb.getString(2);
                    payment = IgawCommerce.IgawPaymentMethod.getMethodByMethodCode(paymentCode);
                }

                IgawAdbrix.purchase(mainActivity, orderID, product, payment);

            }
                break;

            case "showPopUp": {
            	Log.e("SDK", "showPopUp");
                // Final copies are required for the anonymous Runnable, because arg itself is
                // reassigned in other cases and so cannot be captured.
                final Activity activity = mainActivity;
                final String finalArg = arg;
                // The popup is shown on the UI thread after Invoke has already returned, with this
                // instance as its listener.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IgawLiveOps.showPopUp(activity, finalArg, IGAW.this);
                    }
                });
            }
                break;

            case "enableService": {
                // Boolean.parseBoolean yields true only for "true" in any letter case; null or any
                // other text disables the service.
                boolean enabled = Boolean.parseBoolean(arg);
                IgawLiveOps.enableService(mainActivity, enabled);
            }
                break;
        }

        return null;
    }

    @Override
    public void attachBaseContext(Application app, Context base) {
    }

    @Override
    public void onAppCreate(Application app) {
        IgawCommon.autoSessionTracking(app);

    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Each resume starts a session that the next pause ends.
        IgawCommon.startSession(activity);
    }

    @Override
    public void onActivityPause(Activity mainActivity) {
        IgawCommon.endSession();
    }

    @Override
    public void onActivityDestroy(Activity mainActivity) {
        IgawCommon.endSession();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only install-referrer broadcasts are handed on, each to a fresh IgawReceiver; every
        // other action is ignored here.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            new IgawReceiver().onReceive(context, intent);
        }
    }


    // DeferredLinkListener
    @Override
    public void onReceiveDeeplink(String url) {
        try {
            Log.i(LOG_TAG, "onReceiveDeeplink: " + url);
            // Builds a browsable VIEW intent for the link so that any activity handling the URI
            // can open it.
            Intent goDeeplink = new Intent(Intent.ACTION_VIEW);
            goDeeplink.addCategory(Intent.CATEGORY_BROWSABLE);
            goDeeplink.setData(Uri.parse(url));

            // The callback has no activity parameter, so the link is started from the activity
            // held by SDK.
            SDK.mainActivity().startActivity(goDeeplink);
        } catch (Exception e) {
            // Any failure, such as no activity able to handle the URI, is logged and does not
            // propagate out of the callback.
            Log.e(LOG_TAG, "onReceiveDeeplink error : ", e);
        }
    }

    @Override
    public void onReceiveDeeplinkData(String deeplinkData) {
    }


    // LiveOpsPopupResourceEventListener
    @Override
    public void onReceiveResource(boolean booleanResult) {
        Log.e("liveops", "isReceivePopupResource?::" + booleanResult);
    }
}
