/*
 * Sends report text to the crash or start-up upload endpoint through the network client that
 * CrashHandler supplies, and counts only an HTTP 200 as success. It also builds the JSON protocol
 * header and URL-encoded form bodies. Request timeouts are derived from one shared base value.
 * Errors are logged or swallowed, so callers get false or an empty string instead of an exception.
 */
package com.netease.nis.bugrpt.tool;

import android.util.Log;
import android.util.Pair;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.AbstractNetClient;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    private static int MAX_RETRIES = 3;
    /**
     * Base timeout value. It is public and non-final, so changing it scales both getTimeOut and
     * getSynSendWaitTime.
     */
    public static int TIMEOUT_VAL = 1500;

    private static String getCrashUploadUrl() {
        String path;
        path = "https://bugreport.example/uploadCrashLogInfo.do";
        Log.d("bugrpt", "url:" + path);
        return path;
    }

    private static String getInitUploadUrl() {
        String path;
        path = "https://bugreport.example/client/api/uploadStartUpInfo.do";
        Log.d("bugrpt", "url:" + path);
        return path;
    }

    public static enum DataType {
        CRASHINFO_UPLOAD,
        INITINFO_UPLOAD,
    }

    private static final String HOSTURL = "https://bugreport.example";
    private static final String mProtocolVersion = "1.0.1";

    /**
     * Returns JSON with the protocol version, the appid, the current time in epoch milliseconds,
     * and isencoded as the string "1" or "0". A JSON error yields an empty string.
     */
    public static String getProtocolHeaderData(String appid, boolean isEncoded) {
        String strHeaderData = "";
        JSONObject params = new JSONObject();
        try {
            // add protocolVersion
            params.put("version", mProtocolVersion);
            // add appid
            params.put("appid", appid);
            // add upload time
            long timestamp = System.currentTimeMillis();
            params.put("uploadtime", timestamp);
            if (isEncoded) {
                params.put("isencoded", "1");
            } else {
                params.put("isencoded", "0");
            }
            strHeaderData = params.toString();
        } catch (JSONException e) {
        }
        return strHeaderData;
    }

    public static boolean send(String uploadText, DataType dataType, boolean bAsyn) {
        boolean bRet = false;
        // Null or empty text returns false without touching the network.
        if (uploadText == null || uploadText.equals("")) {
            return bRet;
        }
        String url;
        switch (dataType) {
            case CRASHINFO_UPLOAD:
                url = getCrashUploadUrl();
                break;
            case INITINFO_UPLOAD:
                url = getInitUploadUrl();
                break;
            // Any other type falls back to the crash endpoint.
            default:
                url = getCrashUploadUrl();
                break;
        }
        try {
            AbstractNetClient client = CrashHandler.getNetClient();
            if (client != null) {
                // bAsyn selects the timeout. True gives three times the base, 4500 with the
                // default base; false gives 1500.
                Pair<Integer, String> pair = client.send(url, uploadText, getTimeOut(bAsyn));
                if (pair != null) {
                    // The Integer code is unboxed, so only an exact 200 succeeds; a null pair
                    // leaves the result false.
                    if (pair.first == HttpURLConnection.HTTP_OK) {
                        bRet = true;
                        Log.d("bugrpt", "send success");
                    } else {
                        Log.d("bugrpt", "send failed! response code:" + pair.first + " message:" + pair.second);
                    }
                }
            } else {
                Log.d("bugrpt", "NetClient is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Joins entries as key=value pairs separated by '&', URL-encoding only the values; a null
     * value becomes empty. For example, {a: "x y"} with UTF-8 gives a=x+y. An unsupported encoding
     * makes the method return an empty string.
     */
    public static String fmtPostData(Map<String, String> params, String encoding) {
        String entity = "";
        try {
            StringBuilder data = new StringBuilder();
            if (params != null && !params.isEmpty()) {
                Iterator<Entry<String, String>> it = params.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Entry<String, String> entry = it.next();
                    data.append(entry.getKey()).append("=");
                    String strValue = entry.getValue();
                    if (strValue == null) {
                        strValue = "";
                    }
                    data.append(URLEncoder.encode(strValue, encoding));
                    data.append("&");
                }
                // remove the last '&'
                data.deleteCharAt(data.length() - 1);
            }
            entity = data.toString();
        } catch (Exception ex) {
        }
        return entity;
    }

    public static int getSynSendWaitTime() {
        // Twice the base plus 500, which is 3500 with the default base.
        return TIMEOUT_VAL * 2 + 500;
    }

    public static int getTimeOut(boolean bIdle){
        return bIdle ? TIMEOUT_VAL * 3 : TIMEOUT_VAL;
    }
}
