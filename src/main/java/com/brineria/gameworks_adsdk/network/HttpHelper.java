/*
 * Sends HTTP POST and GET requests, each on a newly started thread, and reports the outcome
 * through an INetworkEventCallback from that worker thread rather than the caller's. On a 200
 * response the body is read by StreamToString and passed to OnSuccess in a map holding "result"
 * and a "code" of "200". Any other status passes only its number as "code" to OnFail, and any
 * exception passes "4000". POST bodies are form-encoded by getRequestData, while GET parameters
 * are appended to the URL as a query string; IsNetworkConnected is a separate check of the active
 * network.
 */
package com.brineria.gameworks_adsdk.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {
    public static final String RESULT_CODE_SUCCESS = "200";        // connection success
    public static final String RESULT_CODE_REDIRECT = "302";       // need to redirect to a new url
    public static final String RESULT_CODE_NOTFOUND = "404";       // page not found
    public static final String RESULT_CODE_SERVERERROR = "500";    // server error
    public static final String RESULT_CODE_BADGATEWAY = "502";
    public static final String RESULT_CODE_JAVAERROR = "4000";     // error happens in java code.

    /**
     * Returns false when there is no active network at all, since getActiveNetworkInfo gives null
     * then; otherwise it reports whether that network is connected.
     */
    public static boolean IsNetworkConnected(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        }
        return false;
    }

    /**
     * Returns at once; the body is built on the caller's thread and only the network exchange runs
     * on the new thread.
     */
    public static void postUrlRequest(final String surl, final String data,
                                    final INetworkEventCallback eventCallback) {
        // Only "\n" characters are stripped; "\r" and all other characters remain in the value
        // before it is URL-encoded.
        final String newData = data.replace("\n", "");
        Map<String, String> content = new HashMap<String, String>();
        content.put("params", newData);
        content.put("state", "post");
        // Built before the thread starts so the Runnable captures a final string. For data "a b"
        // the body is "params=a+b", "state=post" and "postend=postend" joined by "&", with the
        // first two in HashMap iteration order.
        final String args = getRequestData(content, "UTF-8").toString();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // Content-Length needs the UTF-8 byte count, which differs from the character
                    // count for non-ASCII text, so the bytes are produced first.
                    byte[] bargs = args.getBytes("UTF-8");
                    URL url_item = new URL(surl);
                    urlConnection = (HttpURLConnection) url_item.openConnection();
                    // Timeouts are in milliseconds; exceeding either one throws, and the catch
                    // below reports code "4000".
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setConnectTimeout(4000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(bargs.length));
                    urlConnection.connect();
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(bargs);
                    os.close();
                    // Only 200 counts as success; every other status, including other 2xx codes,
                    // goes to OnFail with the number as a string, for example "404".
                    int resultCode = urlConnection.getResponseCode();
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        String inputString =
                                HttpHelper.StreamToString(urlConnection.getInputStream());
                        // inputString is null when StreamToString fails, so "result" can hold null
                        // alongside code "200".
                        Map<String, String> responseData = new HashMap<String, String>() {{
                                put("result", inputString);
                                put("code", RESULT_CODE_SUCCESS);
                            }};
                        eventCallback.OnSuccess(responseData);
                    } else {
                        final String err_code = Integer.toString(resultCode);
                        Map<String, String> responseData = new HashMap<String, String>() {{
                            put("code", err_code);
                        }};
                        Log.e("Network Error", "Error put url" + err_code + surl);
                        eventCallback.OnFail(responseData);
                    }
                } catch (Exception e) {
                    // This catch also runs if OnSuccess or OnFail itself throws, in which case
                    // OnFail is called with "4000".
                    e.printStackTrace();
                    Map<String, String> responseData = new HashMap<String, String>() {{
                            put("code", RESULT_CODE_JAVAERROR);
                        }};
                    eventCallback.OnFail(responseData);
                } finally {
                    // Runs on every path, so the connection is released after success, failure or
                    // exception.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    public static void getUrlRequest(String url, Map<String, String> content,
                                     final INetworkEventCallback eventCallback) {
        if (content != null) {
            Uri.Builder builder = new Uri.Builder();
            for (String key : content.keySet()) {
                builder.appendQueryParameter(key, content.get(key));
            }
            url += builder.toString();
        }

        // The parameter was reassigned above, so a final copy is needed for the anonymous Runnable
        // to capture it.
        final String surl = url;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(surl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setConnectTimeout(4000);
                    // Every GET sends this fixed User-Agent regardless of the device.
                    urlConnection.addRequestProperty("User-Agent", "Mozilla/4.0 " +
                            "(compatible; MSIE 7.0; Windows NT 5.2; .NET CLR 1.1.4322; .NET CLR 2.0.50727)");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.addRequestProperty("Content-Type", "text/html;charset=UTF-8");
                    urlConnection.connect();
                    int resultCode = urlConnection.getResponseCode();
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        String inputString = HttpHelper.StreamToString(urlConnection.getInputStream());
                        Map<String, String> responseData = new HashMap<String, String>() {{
                                put("result", inputString);
                                put("code", RESULT_CODE_SUCCESS);
                            }};
                        eventCallback.OnSuccess(responseData);
                    } else {
                        final String err_code = Integer.toString(resultCode);
                        Map<String, String> responseData = new HashMap<String, String>() {{
                                put("code", err_code);
                            }};
                        Log.e("Network Error", "Error Get url" + err_code + surl);
                        eventCallback.OnFail(responseData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Map<String, String> responseData = new HashMap<String, String>() {{
                            put("code", RESULT_CODE_JAVAERROR);
                        }};
                    eventCallback.OnFail(responseData);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, so a 2500-byte body arrives as 1024, 1024
     * and 452 bytes. It returns null on any exception, and in that case the input stream is left
     * open.
     */
    public static String StreamToString(InputStream is) {
        String outputString = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while((len = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            is.close();

            byte [] result = byteArrayOutputStream.toByteArray();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            outputString = new String(result);
            return outputString;
        } catch (Exception e) {
            Log.e("StreamToString Error", e.toString());
        }
        return outputString;
    }

    /**
     * Each pair is written as key=URL-encoded value followed by "&"; keys are not encoded. If
     * encoding throws, for example on a null value, the partly built buffer is returned.
     */
    private static StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for(Map.Entry<String,String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }

            // This pair is always appended, so the buffer is never empty and the deletion below
            // always has a trailing "&" to remove.
            stringBuffer.append("postend").append("=").append("postend").append("&");

            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }
}
