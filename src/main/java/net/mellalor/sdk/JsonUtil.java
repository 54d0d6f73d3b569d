/*
 * Reads one string value, or one string nested one level deeper, out of JSON object text.
 */
package net.mellalor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	public static String GetKey(String jsonStr , String key) throws JSONException{
		JSONObject jo = new JSONObject(jsonStr);
		return jo.optString(key);	
	}
	
	/**
	 * The value under key1 must itself be an object: for {"a":{"b":"x"}}, GetKey2(s,"a","b")
	 * returns "x"; a missing key1 yields empty text, which fails to parse.
	 */
	public static String GetKey2(String jsonStr , String key1 , String key2) throws JSONException{
		JSONObject jo2 = new JSONObject(GetKey(jsonStr, key1));
		return jo2.optString(key2);
	}
}
