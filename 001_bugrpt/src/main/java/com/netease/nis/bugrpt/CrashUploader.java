/*
 * Sends a report body to one of two HTTP endpoints chosen by report type, and provides the helpers
 * that build that body. buildHeader makes a JSON header string, and buildQuery joins a map into
 * key=value pairs with URL-encoded values. upload picks the endpoint and delegates to postData,
 * which writes the bytes as a form POST and counts only status 200 as success. The shared static
 * timeoutMillis sets both the connect and the read timeout, and callers passing whenInitiation get
 * three times that value.
 */
package com.netease.nis.bugrpt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashUploader {
    private static final String host = "https://reports.example";

    private static String crashLogUrl() {
        return host + "/uploadCrashLogInfo.do";
    }

    private static String startUpUrl() {
        return host + "/client/api/uploadStartUpInfo.do";
    }

    private static final String sdkVersion = "1.0.0";

    public static int timeoutMillis = 1500;

    private static int retryCount = 3;

    /**
     * With the default 1500 ms this gives 1500 * 2 + 500 = 3500 ms; it follows any change made to
     * the public timeoutMillis.
     */
    public static long getTimeoutBudget() {
        return timeoutMillis * 2 + 500;
    }

    /**
     * Returns an empty string if a JSON put fails. uploadtime is epoch milliseconds as text, and
     * isencoded is "1" or "0" from the flag.
     */
    public static String buildHeader(String appId, boolean encoded) {
        String head = "";
        JSONObject jsObj = new JSONObject();

        try {
            jsObj.put("version", sdkVersion);
            jsObj.put("appid", appId);
            jsObj.put("uploadtime", String.valueOf(System.currentTimeMillis()));

            if (encoded) {
                jsObj.put("isencoded", "1");
            } else {
                jsObj.put("isencoded", "0");
            }

            head = jsObj.toString();
        } catch (JSONException e) {
        }

        return head;
    }

    /**
     * Null or empty content returns false before any network work. An unknown type falls back to
     * the crash-log endpoint, and any exception from the post also yields false.
     */
    public static boolean upload(String content, int type,
            boolean whenInitiation) {
        if (content == null || content.equals("")) {
            return false;
        }

        String url = "";

        switch (type) {
        case AppConfig.CRASH_LOG_TYPE:
            url = crashLogUrl();
            break;
        case AppConfig.START_UP_TYPE:
            url = startUpUrl();
            break;
        default:
            url = crashLogUrl();
        }

        boolean result = false;
        try {
            result = postData(content, url, whenInitiation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Keys are appended unencoded and values are encoded with charset, with null values sent as
     * empty. For example, {"head"="a b"} with UTF-8 gives "head=a+b". Pair order follows the map's
     * iteration order, and any exception, such as an unknown charset, returns "".
     */
    public static String buildQuery(Map<String, String> content, String charset) {
        String str = "";
        try {
            StringBuilder sbStr = new StringBuilder();
            if (!content.isEmpty()) {
                for (Map.Entry<String, String> entry : content.entrySet()) {
                    sbStr.append(entry.getKey());
                    sbStr.append("=");
                    String value = entry.getValue();
                    if (value == null) {
                        value = "";
                    }
                    sbStr.append(URLEncoder.encode(value, charset));
                    sbStr.append("&");
                }
                // Drops the trailing "&" and runs only when at least one pair was appended, so an
                // empty map yields "".
                sbStr.deleteCharAt(sbStr.length() - 1);
            }
            str = sbStr.toString();
        } catch (Exception e) {
        }
        return str;
    }

    private static boolean postData(String content, String urlStr,
            boolean whenInitiation) {

        boolean isSuccess = false;
        HttpURLConnection conn = null;

        try {
            // Uses the platform default charset, and Content-Length below is this byte count
            // rather than the character count.
            byte[] data = content.getBytes();

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

            // With whenInitiation and the default value, both timeouts become 3 * 1500 = 4500 ms.
            int realTimeoutMillis = timeoutMillis;
            if (whenInitiation) {
                realTimeoutMillis = 3 * timeoutMillis;
            }

            conn.setConnectTimeout(realTimeoutMillis);
            conn.setReadTimeout(realTimeoutMillis);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream outStream = conn.getOutputStream()) {
                outStream.write(data);
            }

            // Any other status, including other 2xx codes, leaves the result false.
            if (conn.getResponseCode() == 200) {
                isSuccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Also runs on the early return false in the catch, so the connection is released on
            // every path after it opens.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return isSuccess;
    }

}
