/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.adbrix;

import android.app.Activity;
import android.util.Log;

import com.igaworks.adbrix.interfaces.ADBrixInterface;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

public final class IgawAdbrix {
    private static final String TAG = "IgawAdbrix";

    private IgawAdbrix() {
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setGender(int gender) {
        Log.i(TAG, "setGender " + gender);
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }

    public static void setDemographic(String key, String value) {
        Log.i(TAG, "setDemographic " + key + "=" + value);
    }

    public static void firstTimeExperience(String name) {
        Log.i(TAG, "firstTimeExperience " + name);
    }

    public static void firstTimeExperience(String name, String param) {
        Log.i(TAG, "firstTimeExperience " + name + " " + param);
    }

    public static void retention(String name) {
        Log.i(TAG, "retention " + name);
    }

    public static void retention(String name, String param) {
        Log.i(TAG, "retention " + name + " " + param);
    }

    public static void setCustomCohort(ADBrixInterface.CohortVariable cohort, String value) {
        Log.i(TAG, "setCustomCohort " + cohort + "=" + value);
    }

    /**
     * This only logs. The IGAWorks SDK records the purchase as a commerce event for its servers,
     * while here nothing is stored or sent.
     */
    public static void purchase(Activity activity, String orderId, IgawCommerceProductModel product,
            IgawCommerce.IgawPaymentMethod paymentMethod) {
        Log.i(TAG, "purchase " + orderId + " " + product + " " + paymentMethod);
    }
}
