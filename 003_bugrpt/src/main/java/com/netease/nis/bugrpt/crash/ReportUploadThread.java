/*
 * Uploads one crash report on its own thread. run checks the active network and the daily and
 * mobile-traffic limits, serializes the report into an encoded form request, and uploads it. A
 * failed upload falls back to sendReport, which saves the serialized text under logPath. run reads
 * the context, strategy, log path and custom params set through the chaining setters, so these
 * take effect only when set before start(). A static lock makes all instances upload one at a
 * time.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.report.ForegroundTracker;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.AppInfo;
import com.netease.nis.bugrpt.util.CrashCounter;
import com.netease.nis.bugrpt.util.CrashLogManager;
import com.netease.nis.bugrpt.util.CrashUploader;
import com.netease.nis.bugrpt.util.DeviceInfo;
import com.netease.nis.bugrpt.util.LogCollector;
import com.netease.nis.bugrpt.util.NetworkUtils;
import com.netease.nis.bugrpt.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUploadThread extends Thread {
    /**
     * Holds the lengths recorded while encoding; flushBreadcrumbs forwards them.
     */
    private LinkedList<String> breadcrumbs;
    private CrashReportData report;
    private UserStrategy strategy;
    private Context context;
    private JSONObject customParams;
    private String logPath;
    /**
     * Stays true until a successful upload or a successful save, so sendReport writes the report
     * to disk at most once.
     */
    private boolean needsSend;
    private String serializedReport;
    private boolean encrypt;
    /**
     * Static, so it serializes uploads across all instances, not just within one.
     */
    private static ReentrantLock uploadLock = new ReentrantLock();

    public ReportUploadThread(CrashReportData report) {
        this.breadcrumbs = new LinkedList<String>();
        this.strategy = null;
        this.context = null;
        this.customParams = new JSONObject();
        this.logPath = "";
        this.needsSend = true;
        this.serializedReport = "";
        this.encrypt = true;
        this.report = report;
    }

    /**
     * Synchronized because this public method can run alongside run. With an empty serialized
     * report, such as before run has serialized anything or after encoding failed, nothing is
     * saved.
     */
    public final synchronized void sendReport() {
        if (this.needsSend && !this.serializedReport.equals("")) {
            this.needsSend = !CrashLogManager.getInstance().saveLog(this.serializedReport, this.logPath);
        }
    }

    public final ReportUploadThread setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
        return this;
    }

    public final ReportUploadThread setContext(Context context) {
        this.context = context;
        return this;
    }

    public final ReportUploadThread setStrategy(UserStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public final ReportUploadThread setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public final ReportUploadThread setCustomParams(JSONObject customParams) {
        this.customParams = customParams;
        return this;
    }

    @Override
    public final void run() {
        uploadLock.lock();

        try {
            int networkType = NetworkUtils.networkNone;
            ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.isAvailable()) {
                    int type = networkInfo.getType();
                    // Any other type leaves networkType at networkNone.
                    if(type == ConnectivityManager.TYPE_WIFI) {
                        networkType = NetworkUtils.networkWifi;
                    } else if(type == ConnectivityManager.TYPE_MOBILE) {
                        networkType = NetworkUtils.networkMobile;
                    }
                }
            }

            CrashCounter counter = new CrashCounter(this.context);
            // Mobile uploads stop once the traffic limit is reached; Wi-Fi or an unrecognized
            // network type skips that check. The daily limit applies on every network.
            if(networkType != NetworkUtils.networkMobile || !counter.isTrafficLimitReached()) {
                if(!counter.isDailyLimitReached(this.report)) {
                    this.serializedReport = this.encodeRequest(this.report);
                    // On failure the report is kept on disk and the counters are left untouched,
                    // so only delivered reports count toward the daily and traffic limits.
                    if(!CrashUploader.uploadData(this.serializedReport, CrashHandler.LOGTYPE_CRASH, this.encrypt)) {
                        this.sendReport();
                        return;
                    }

                    this.needsSend = false;
                    counter.incrementCrashCount(this.report);
                    if(networkType == NetworkUtils.networkMobile) {
                        // Traffic is counted in characters of the encoded request; for example, a
                        // 2,000-character request adds 2000.
                        counter.addMobileTraffic(this.serializedReport.length());
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            uploadLock.unlock();
        }

    }

    /**
     * Android's JSONObject removes a key whose value is null, so AnrTrace is absent unless a trace
     * was set. A failing put stops the later keys but keeps the earlier ones.
     */
    private static JSONObject buildExceptionInfo(Context context, CrashReportData data) {
        JSONObject info = new JSONObject();
        try {
            info.put("ThreadInfo", data.getThreadInfo());
            info.put("Syslog", LogCollector.getLogcat(context));
            info.put("AnrMessage", data.getAnrMessage());
            info.put("AnrTrace", data.getAnrTrace());
        } catch (Exception e) {
        }

        return info;
    }

    private static String findChannel(Context context) {
        String[] keys = {"UMENG_CHANNEL", "TD_CHANNEL_ID", "CHANNEL"};
        String channel = "";

        for(String key : keys) {
            String value = AppInfo.getMetaData(context, key);
            if(!Utils.isEmpty(value)) {
                channel = value;
                break;
            }
        }

        return channel;
    }

    /**
     * Strategy values win. The channel falls back to manifest meta-data keys tried in order, and
     * the first non-empty value is used; for example, with only CHANNEL set, the third key
     * supplies it.
     */
    private JSONObject buildExtraInfo(Context appContext) {
        String channel = "";
        String userId = "";
        String userTag = "";
        String scene = "";
        String trackLog = "";
        boolean focused = true;
        if(this.strategy != null) {
            channel = this.strategy.getChannel();
            userId = this.strategy.getUserId();
            userTag = this.strategy.getUserTag();
            scene = this.strategy.getScene();
            trackLog = this.strategy.getTrackLog();
        }
        ForegroundTracker tracker = CrashHandler.getInstance().getActivityStatusMonitor();
        // Focus is 1 unless the tracker reports the app in the background, and it stays 1 when
        // there is no tracker. Reading focus also unregisters the tracker's callbacks through
        // this.context.
        if(tracker != null) {
            focused = !tracker.isBackground();
            ForegroundTracker.unregisterCallbacks(this.context);
        }

        if(Utils.isEmpty(channel)) {
            String[] keys = {"UMENG_CHANNEL", "TD_CHANNEL_ID", "CHANNEL"};
            String foundChannel = "";

            for(String key : keys) {
                String value = AppInfo.getMetaData(appContext, key);
                if(!Utils.isEmpty(value)) {
                    foundChannel = value;
                    break;
                }
            }

            channel = foundChannel;
        }

        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("Channel", channel);
            extraInfo.put("UserId", userId);
            extraInfo.put("UserTag", userTag);
            extraInfo.put("Scene", scene);
            extraInfo.put("UserLog", trackLog);
            extraInfo.put("Focus", focused?1:0);
        } catch (Exception e) {

        }

        return extraInfo;
    }

    private JSONObject getUserParams() {
        JSONObject params = new JSONObject();
        if(this.strategy != null) {
            params = this.strategy.getUserDefineParam();
        }

        return params;
    }

    /**
     * Builds the report JSON and returns it through Utils.encodeData. Any exception, including one
     * from a null strategy, returns an empty string, which encodeRequest treats as no data.
     */
    private String buildReportData(CrashReportData data) {
        JSONObject reportJson = null;
        String appName = "";

        try {
            reportJson = new JSONObject();
            Context appContext = this.context;
            appName = AppInfo.getAppName(appContext);
            String appVersion = this.strategy.getAppVersion(appContext);
            String packageName = appContext.getPackageName();
            // 98304 is 96 × 1024.
            String crashInfo = Utils.truncate(data.getCrashInfo(), 98304);
            reportJson.put("crashinfo", crashInfo);
            reportJson.put("appname", appName);
            reportJson.put("version", appVersion);
            reportJson.put("packagename", packageName);
            reportJson.put("tag", data.getTag());
            reportJson.put("exceptiontype", data.getExceptionType());
            JSONObject exceptionInfo = buildExceptionInfo(appContext, data);
            reportJson.put("crashinfoExtends", exceptionInfo);
            JSONObject deviceInfo = DeviceInfo.buildCrashInfo(appContext, CrashHandler.getInstance().getStartTime());
            reportJson.put("machineInfo", deviceInfo);
            // This runs before the data breadcrumb is added, so only the head-length breadcrumb
            // can be forwarded at this point.
            this.flushBreadcrumbs(crashInfo);
            JSONObject section = this.buildExtraInfo(appContext);
            reportJson.put("extraInfo", section);
            section = this.getUserParams();
            reportJson.put("userParam", section);
            section = this.buildCustomParams();
            // The "sdkversion" key carries the output of buildCustomParams.
            reportJson.put("sdkversion", section);
            return Utils.encodeData(reportJson.toString());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns an empty string when the body is empty or anything throws. run then uploads that
     * empty string, and if the upload fails, sendReport saves nothing.
     */
    private String encodeRequest(CrashReportData data) {
        String request = "";

        try {
            Map<String, String> params = new HashMap<String, String>();
            boolean hasData = false;
            String head = CrashUploader.buildBaseParams(this.strategy.getAppID(this.context), true);
            params.put("head", head);
            // Records sizes; for example, a 120-character head gives "head:120".
            this.addBreadcrumb("head:" + head.length());

            String body = this.buildReportData(data);
            if(!body.equals("")) {
                params.put("data", body);
                hasData = true;
                this.addBreadcrumb("data:" + body.length());
            }

            if(hasData) {
                request = CrashUploader.encodeParams(params, "UTF-8");
            }
        } catch (Exception e) {

        }

        return request;
    }

    /**
     * Only String values are kept, each stored as key:value; for example, {"env":"beta","n":3}
     * gives {"env":"env:beta"} and the number is dropped. A JSONException stops the loop but keeps
     * the entries already copied.
     */
    private JSONObject buildCustomParams() {
        JSONObject result = new JSONObject();
        Iterator<String> keys = this.customParams.keys();

        try {
            while(keys.hasNext()) {
                String key = keys.next();
                Object value = this.customParams.get(key);
                if(value instanceof String) {
                    result.put(key, key + ":" + value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void addBreadcrumb(String message) {
        try {
            if(this.breadcrumbs != null) {
                this.breadcrumbs.add(message);
            }
        } catch (Exception e) {

        }

    }

    // Breadcrumbs are only forwarded when the SDK itself ran out of memory
    private void flushBreadcrumbs(String crashInfo) {
        try {
            // Both substrings must appear in the crash text, so an out-of-memory error without
            // "bugrpt" in its text forwards nothing.
            if(crashInfo.contains("java.lang.OutOfMemoryError") && crashInfo.contains("bugrpt")) {
                for(String crumb : this.breadcrumbs) {
                    CrashHandler.leaveBreadcrumb(crumb);
                }
            }
        } catch (Exception e) {

        }

    }
}
