/*
 * Small UI helpers that show toasts and show or dismiss one shared loading dialog; every view
 * operation is posted with runOnUiThread, so callers may use any thread.
 */
package net.mellalor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtil {

    /**
     * msg is a string resource id, resolved to text before posting.
     */
    public static void showToast(Activity activity,int msg){
        if(activity==null)return;
        showToast(activity, activity.getResources().getString(msg));
    }

    public static void showToast(final Activity context,final String text) {
        if(context==null)return;
        context.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shared by all callers: showLoading assigns it and dissmissLoading clears it, both on the UI
     * thread.
     */
    private static Dialog mDialog;

    public static void showLoading(final Activity context,final String msg) {
        if(context==null)return;
        showLoading(context, msg, true);
    }

    public static void showLoading(final Activity mActivity,final String msg, final boolean cancelable) {
        if(mActivity==null)return;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The theme, layout and text view are looked up by name in the app's own package
                // at runtime, so those resources must exist there; getIdentifier returns 0 for a
                // missing name.
                mDialog = new Dialog(mActivity, mActivity.getResources().getIdentifier("EGPay_ThemeDialog", "style", mActivity.getPackageName()));
                mDialog.setContentView(mActivity.getResources().getIdentifier("eg_pay_progress_dialog", "layout", mActivity.getPackageName()));
                TextView progressText = mDialog.findViewById(mActivity.getResources().getIdentifier("eg_progress_text", "id", mActivity.getPackageName()));
                progressText.setText(msg);

                mDialog.setCancelable(cancelable);
                mDialog.show();
            }
        });
    }

    public static void dissmissLoading(final Activity context){
        if(context==null)return;
        if (mDialog != null) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again on the UI thread because another posted dismiss may have
                    // cleared the dialog after the outer check.
                    if (mDialog == null) return;
                    mDialog.dismiss();
                    mDialog = null;
                }
            });
        }
    }
}
