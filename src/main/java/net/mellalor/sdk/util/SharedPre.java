package net.mellalor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 
 * SharedPreferences 缓存辅助类
 * 
 * */
public class SharedPre {

	/**
	 * 日志
	 */
	private static final String TAG = SharedPre.class.getName();
	/**
	 * 
	 * 存储字符串
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            存储的sp名称
	 * @param key
	 *            存储的key
	 * @param value
	 *            存储的值
	 * 
	 * */
	public static void setSharedPreferences(Context context, String name, String key, String value) {
		
		try	{
			SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// commit writes synchronously and blocks until the value is stored. A failure is only
			// logged.
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setSharedPreferences failed ！", e);
		}
	}

	/**
	 * 
	 * 获取字符串
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            存储的sp名称
	 * @param key
	 *            存储的key
	 * 
	 * */
	public static String getSharedPreferences(Context context, String name, String key) {
		
		try	{
			SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			// A missing key returns "". null is returned only when reading throws.
			return settings.getString(key, "");
		} catch (Exception e) {
			Log.e(TAG, "getSharedPreferences failed ！", e);
		}
		
		return null;		

	}
}
