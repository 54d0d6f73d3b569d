/*
 * Posts an already encoded form body over HttpURLConnection and returns the reply text, with null
 * standing for any failure.
 */
package net.mellalor.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form POSTs to the game's order server. The params come already encoded, e.g. "a=1&b=2".
 */
public final class HttpUtil {
    /**
     * Used for both connecting and reading, so a stalled server fails after 15 seconds at either
     * stage.
     */
    private static final int TIMEOUT_MS = 15000;

    public static String post(String url, String params) {
        // Uses UTF-8 both to encode the body and as the declared charset.
        return post(url, params, "UTF-8");
    }

    /**
     * Returns the response body, trimmed, or null on any failure, so callers retry on null or
     * empty.
     */
    public static String post(String url, String params, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            OutputStream out = conn.getOutputStream();
            // The same charset encodes the bytes and is named in the Content-Type header.
            out.write(params.getBytes(charset));
            out.close();
            // Any status other than 200 gives null, including other 2xx codes such as 204.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(SDK.LOG_TAG, "HttpUtil.post " + url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            in.close();
            return body.toString(charset).trim();
        } catch (Exception e) {
            Log.e(SDK.LOG_TAG, "HttpUtil.post " + url + " error : ", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null)
                conn.disconnect();
        }
    }
}
