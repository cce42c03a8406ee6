/*
 * Bridges JavaScript errors from a WebView into the crash reporter. getInstance registers one
 * bridge per WebView and captures the Java stack and content description at that moment, and the
 * page calls reportJSException through the JavaScript interface. Each error JSON is flattened into
 * labeled lines, prefixed with its JS stack and followed by the captured Java stack. It is then
 * sent asynchronously as a report tagged "js" with type "exception". A repeat of the last JSON
 * string is dropped.
 */
package com.netease.nis.bugrpt.crash.JS;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.crash.CrashReportData;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class H5JavaScriptInterface {
    /**
     * Keyed weakly by WebView, so the view of a destroyed screen, and its activity, can be
     * collected.
     */
    private static WeakHashMap<WebView, H5JavaScriptInterface> instancesByWebView =
            new WeakHashMap<WebView, H5JavaScriptInterface>();
    private String lastJsError = "";
    private String javaStackTrace = "";
    private String webDescription = "";
    private String jsStackTrace = "";
    private Thread thread = null;

    private H5JavaScriptInterface() {
        this.javaStackTrace = null;
        this.webDescription = null;
        this.jsStackTrace = null;
    }

    /**
     * Returns null when the WebView already has a bridge, so a second call for the same view gets
     * null rather than the existing instance.
     */
    public static H5JavaScriptInterface getInstance(WebView view) {
        if(instancesByWebView.containsKey(view)) {
            return null;
        } else {
            H5JavaScriptInterface instance = new H5JavaScriptInterface();
            instancesByWebView.put(view, instance);
            // The stack is taken on the calling thread, so it shows where getInstance was called
            // from, not where the JavaScript error later happened.
            instance.thread = Thread.currentThread();
            instance.javaStackTrace = getStackTraceText(instance.thread);
            instance.webDescription = getWebDescription(view);
            return instance;
        }
    }

    private static String getStackTraceText(Thread source) {
        if(source == null) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");

            // Skip the first two frames and any SDK frames
            for(int i = 2; i < source.getStackTrace().length; ++i) {
                // Any frame whose text contains "bugrpt" anywhere, in the class, method or file
                // name, is dropped; a stack with three frames or fewer yields just a leading
                // newline.
                String frame = source.getStackTrace()[i].toString();
                if(!frame.contains("bugrpt")) {
                    builder.append(frame).append("\n");
                }
            }

            return builder.toString();
        }
    }

    private static String getWebDescription(WebView view) {
        // Concatenating with "" turns a null content description into the text "null".
        return "" + view.getContentDescription();
    }

    /**
     * Every listed key is required: a missing key or a wrong type makes the getter throw, the
     * whole result becomes empty, and the error is not reported. The stacktrace value goes into
     * jsStackTrace instead of the labeled text.
     */
    private String parseJsError(String errorJson) {
        if(errorJson != null && errorJson.length() > 0) {
            StringBuilder builder = new StringBuilder();

            try {
                JSONObject json = new JSONObject(errorJson);
                String value = json.getString("projectRoot");
                builder.append("[projectRoot] = " + value + "\n");
                value = json.getString("context");
                builder.append("[context] = " + value + "\n");
                value = json.getString("url");
                builder.append("[url] = " + value + "\n");
                value = json.getString("userAgent");
                builder.append("[userAgent] = " + value + "\n");
                value = json.getString("language");
                builder.append("[language] = " + value + "\n");
                value = json.getString("name");
                builder.append("[name] = " + value + "\n");
                value = json.getString("stacktrace");
                this.jsStackTrace = value + "\n";
                value = json.getString("file");
                builder.append("[file] = " + value + "\n");
                long number = json.getLong("lineNumber");
                builder.append("[lineNumber] = " + number + "\n");
                number = json.getLong("columnNumber");
                builder.append("[columnNumber]  = " + number + "\n");

                return builder.toString();
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    @JavascriptInterface
    public void reportJSException(String errorJson) {
        if(errorJson == null) {
            return;
        }

        // Only the immediately previous JSON is remembered, so the sequence A, A, B, A sends A, B,
        // A.
        if(this.lastJsError != null && this.lastJsError.equals(errorJson)) {
            return;
        }

        this.lastJsError = errorJson;

        try {
            errorJson = this.parseJsError(this.lastJsError);
            // An empty result means parsing failed, and nothing is sent.
            if(!errorJson.equals("")) {
                StringBuilder builder = new StringBuilder();
                builder.append(this.jsStackTrace);
                builder.append(errorJson);
                builder.append("javaStack:").append(this.javaStackTrace);
                CrashReportData data = new CrashReportData(builder.toString()).setTag("js").setExceptionType("exception");
                CrashHandler.getInstance().asySendReportToServer(data);
            }
        } catch (Exception e) {
        }

    }

    @JavascriptInterface
    public void printLog(String message) {
    }
}
