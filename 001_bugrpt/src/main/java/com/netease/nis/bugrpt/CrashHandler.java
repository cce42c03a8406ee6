/*
 * Installs itself as the process-wide default uncaught-exception handler and turns Java crashes,
 * caught exceptions, user logs, track records and web page script errors into encrypted report
 * payloads, which are uploaded or, when the upload fails, written under the app's files directory.
 * The static entry points fetch the lazily created singleton, and the instance init must run first
 * because it sets the shared strategy, context and log directory that every later report reads. A
 * fatal crash uploads on a thread that is joined for a bounded time before the previous handler
 * runs. Other reports go through a cached thread pool. A per-day counter in shared preferences
 * caps counted crash reports at 1000, and each request carries a header, the custom-info JSON and
 * an encrypted body built from crash, device and user fields.
 */
package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.HandlerThread;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.CrashReportData;
import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.CryptoUtils;
import com.netease.nis.bugrpt.util.DeviceInfo;
import com.netease.nis.bugrpt.util.LogCollector;
import com.netease.nis.bugrpt.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,
 * 记录发送错误报告.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static void doNothing(){}

    /**
     * Lazily created singleton; the static entry points reach the instance only through
     * getInstance.
     */
    private static CrashHandler instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so callers'
     * null checks always pass.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Uses a default strategy built from the given context; like every init path it does nothing
     * once initialization has completed.
     */
    public static void init(Context ctx) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            handler.init(ctx, null, "");
        }
    }

    // for native init
    public static void u3dInit(Context ctx, String appID) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            Context appContext = ctx.getApplicationContext();
            UserStrategy strategy = new UserStrategy(appContext);
            strategy.setAppId(appID);
            handler.init(appContext, strategy, "");
        }
    }

    public static void init(Context ctx, UserStrategy strategy) {
        CrashHandler handler = getInstance();
        if (handler !=null) {
            handler.init(ctx, strategy, "");
        }
    }

    public static final String MODULE_NAME = "bugrpt";
    public static final String SDK_VERSION = "3.6.16";
    /**
     * The handler that was installed before init; uncaught exceptions are forwarded to it after
     * they are reported.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    Context appContext = null; // 程序的Context对象
    private boolean enabled = false;
    /**
     * Static so the static setters can reach it; those setters silently do nothing until init
     * assigns it.
     */
    private static UserStrategy strategy = null;
    /**
     * Key/value pairs filled through putExtra and sent as the "sdkversion" request parameter.
     */
    private JSONObject customInfo = new JSONObject();
    /**
     * Set during init and reported as STARTTIME next to the crash time, both in milliseconds since
     * the epoch.
     */
    private long startTime = 0;

    private static final int MAX_DAILY_CRASHES = 1000;// 每天上报的最大次数
    /**
     * Cap on user-supplied call stacks and track records, which are cut to their first 1024
     * characters.
     */
    private static final int MAX_TEXT_LENGTH = 1024;

    /**
     * Stays empty until resolveLogDir succeeds; reports that fail to upload are written here.
     */
    String crashLogDir = "";

    /**
     * Set only as the last step of init, so a completed init turns every later call into a no-op.
     */
    private boolean initialized = false;


    private CrashHandler() {
    }

    /**
     * The previous default handler is read before this object replaces it, so forwarding reaches
     * the earlier handler rather than this one. After that come native setup, the log directory,
     * the ANR monitor, the daily upload task and an optional cleanup of stored logs.
     */
    public void init(Context ctx, UserStrategy oem, String localPath) {
        if (initialized) {
            return;
        }
        appContext = ctx;

        // set user strategy
        if (oem != null) {
            this.strategy = oem;
        } else {
            this.strategy = new UserStrategy(appContext);
        }

        // Records the module name joined with the SDK version constant under the key "java".
        putExtra("java", MODULE_NAME + SDK_VERSION);
        // The user tag is overwritten with whatever getAppVersion returns, which is the empty
        // string when the reflective lookup fails.
        String appVersion = getAppVersion();
        strategy.setUserTag(appVersion);

        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);

        // native init
        if (!isNativeLoaded()) {
            // Native setup runs only when the native library is not already mapped into the
            // process. The returned text is split at its parentheses: for "2.1 (abc)" pos1 is 4
            // and pos2 is 8, giving "abc" and then "native2.1", since substring(0, pos1 - 1) also
            // drops the character just before "(". Both parts are passed to putExtra.
            String nativeVersion = NativeCrashHandler.initNative(ctx);
            if (nativeVersion != null && nativeVersion.length() > 0) {
                int pos1 = nativeVersion.indexOf("(");
                if (pos1 != -1) {
                    int pos2 = nativeVersion.indexOf(")", pos1);
                    if (pos2 != -1) {
                        String subVersion = nativeVersion.substring(pos1 + 1, pos2);
                        putExtra("", subVersion);
                    }
                    putExtra("", "native" + nativeVersion.substring(0, pos1 - 1));
                }
            }
        }

        // Taken after native setup, so STARTTIME marks the point where crash handling is
        // installed.
        startTime = System.currentTimeMillis();

        // set log dir
        resolveLogDir();

        // init anr monitor
        if (strategy.isAnrMonitored()) {
            // The file observer is created first, then the handler thread is started before its
            // looper is handed to the handler. The watchdog thread starts only when the monitor
            // enables it.
            anrMonitor = new AnrMonitor(appContext);
            AnrMonitor monitor = anrMonitor;
            monitor.fileObserver = new AnrFileObserver(monitor, "");
            try {
                monitor.handlerThread = new HandlerThread("anr_monitor");
                monitor.handlerThread.start();
                // getLooper waits for the started thread to prepare its looper, which is why start
                // must come before it.
                monitor.handler = new AnrHandler(monitor, monitor.handlerThread.getLooper());
                if (monitor.watchdogEnabled) {
                    monitor.watchdogThread = new AnrWatchdogThread(monitor);
                    monitor.watchdogThread.start();
                }
                if (monitor.fileObserver != null) {
                    monitor.fileObserver.startWatching();
                }
            } catch (Throwable e) {
                // Any failure only clears the file observer; the monitor object and any threads
                // already started stay in place.
                monitor.fileObserver = null;
            }
        }

        // init uploading thread
        executor.execute(new DailyUploadTask(appContext));

        // schedule reporting local log
        if (Utils.isNetworkAvailable(appContext)) {
            // Stored logs get a single cleanup pass only if the network is up at init time and the
            // log directory exists. The pass runs once, after the manager's delay.
            CrashLogManager manager = CrashLogManager.getInstance();
            String logDir = crashLogDir;
            if (Utils.fileExists(logDir)) {
                ScheduledExecutorService cleanupScheduler = Executors.newScheduledThreadPool(1);
                cleanupScheduler.schedule(
                        new LogCleanupThread(manager, logDir), manager.delayMs, TimeUnit.MILLISECONDS);
                // the scheduled pass still runs; the thread ends after it
                cleanupScheduler.shutdown();
            }
        }

        // Marks init complete; reaching this line is what turns later init calls into no-ops.
        initialized = true;
    }

    /**
     * Any failure, including a null files directory, leaves crashLogDir empty.
     */
    private void resolveLogDir() {
        try {
            File file = appContext.getFilesDir();
            if (file != null) {
                crashLogDir = file.getAbsolutePath() + "/crashlog";
            }
        } catch(Exception e) {
            // ignore
        }
    }

    /**
     * Remember the last page URL and view that were set up, for the duplicate check; the weak
     * reference does not keep the WebView alive.
     */
    private static String lastJsUrl = null;
    private static WeakReference<WebView> lastJsView = null;
    /**
     * Without force, devices below KitKat get false and nothing is changed.
     */
    public static boolean setJavascriptMonitor(WebView view, boolean injectJS) {
        return setJavascriptMonitor(view, injectJS, false);
    }

    /**
     * Returns false when the page has no URL yet, or when the device is below KitKat and force is
     * off. Otherwise it returns true, including for a repeat call on the same view and URL. The
     * duplicate check comes before the version check, so a repeat returns true without any setup.
     */
    public static boolean setJavascriptMonitor(WebView view, boolean injectJS, boolean force) {
        if (view.getUrl() == null) {
            return false;
        }
        // prevent duplicate init
        if (lastJsUrl != null && lastJsUrl.equals(view.getUrl()) && lastJsView.get() == view) {
            // A repeat call for the same view and URL skips re-registering the bridge and
            // re-injecting the script.
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !force) {
            return false;
        }
        // Recorded before JavaScript is enabled or the bridge is added, so a second call for this
        // view and URL takes the early return.
        lastJsUrl = view.getUrl();
        lastJsView = new WeakReference<WebView>(view);

        // Turns JavaScript on in the view's settings when it is off.
        if (!view.getSettings().getJavaScriptEnabled()) {
            view.getSettings().setJavaScriptEnabled(true);
        }

        H5JavaScriptInterface bridge = H5JavaScriptInterface.getInstance(view);
        String jscode = "";
        // below API 17 every public method of a bridge object is open to the page's scripts
        if (bridge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.addJavascriptInterface(bridge, "exceptionUploader");
        }
        // The script comes from decryptScript and is run through a javascript: URL; if decryption
        // fails the script is empty and is still loaded.
        if (injectJS) {
            String script = decryptScript(jscode);
            view.loadUrl("javascript:" + script);
        }
        return true;
    }
    /**
     * Returns the decrypted text, or the empty string if key decoding or decryption throws.
     */
    private static String decryptScript(String jsCode) {
        String script = "";
        try {
            byte[] key = CryptoUtils.decodeKey("");
            script = CryptoUtils.decrypt(key, jsCode);
        } catch (Exception e) {
            // ignore
        }
        return script;
    }

    /**
     * Splits tagVersion at its first "&": "js&1.2" gives tag "js" and jsversion "1.2", while text
     * without "&" is used whole as the tag. The report is queued as type "exception", and the
     * result is true once it is queued, or false before init.
     */
    public static boolean sendReportsBridge(String crashinfo, String tagVersion) {
        boolean ret = false;

        CrashHandler handler = getInstance();
        if (handler != null) {
            String tag = tagVersion;
            String jsversion = "";
            int spos = tagVersion.indexOf("&");
            if (spos != -1) {
                tag = tagVersion.substring(0, spos);
                jsversion = tagVersion.substring(spos + 1);
                if (tag.contains("")) {
                    handler.putExtra("", tag + jsversion);
                } else {
                    handler.putExtra(tag, tag + jsversion);
                }
            }

            ret = handler.submitReport(crashinfo, tag, "exception");
        }
        return ret;
    }

    /**
     * Appends straight to the strategy's track log, without the size caps that trackBreadcrumb
     * applies.
     */
    public static void setUserTrackLog(String tracklog) {
        if (strategy == null) {
            return ;
        }
        strategy.appendTrackLog(tracklog);
    }

    /**
     * Goes through trackBreadcrumb, so a breadcrumb longer than 200 characters is truncated, and
     * it is dropped when the track log would grow past 100 KiB.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        CrashHandler handler = getInstance();
        if (handler != null) {
            handler.trackBreadcrumb(breadcrumb);
        }
    }

    /**
     * A null argument, or a comment longer than 50 characters, drops the report silently. The call
     * stack is cut to 1024 characters, and the body is laid out as name, comment and callstack
     * sections. It is queued as type "userlog", so it neither checks nor raises the daily crash
     * count.
     */
    public static void uploadUserDefineLog(String comment, String callstack) {
        CrashHandler handler = getInstance();
        if (handler == null || comment == null || callstack == null) return;
        StringBuffer sbCrashInfo = new StringBuffer();
        if(comment.length() > 50){
            return;
        }

        if(callstack.length() > MAX_TEXT_LENGTH){
            callstack = callstack.substring(0, MAX_TEXT_LENGTH);
        }
        sbCrashInfo.append("name=").append(comment);
        sbCrashInfo.append("\ncomment=").append(
                "this is a user-defined exception\n");
        sbCrashInfo.append("\ncallstack=\n");
        sbCrashInfo.append(callstack);

        handler.submitReport(sbCrashInfo.toString(),  "java", "userlog");
    }

    /**
     * The record is truncated before its length is written, so a 3000-character record is reported
     * as "Length:1024". The caller's current stack follows it.
     */
    public static void uploadTrackRecord(String trackrecord) {
        CrashHandler handler = getInstance();
        if (handler == null || trackrecord == null) return;
        if(trackrecord.length() > MAX_TEXT_LENGTH){
            trackrecord = trackrecord.substring(0, MAX_TEXT_LENGTH);
        }
        StringBuffer sbCrashInfo = new StringBuffer();
        sbCrashInfo.append("User Track Record");
        sbCrashInfo.append("\nCheck for detail\n");
        sbCrashInfo.append("Length:").append(trackrecord.length());
        sbCrashInfo.append("\nTrack record:").append(trackrecord).append("\n");

        sbCrashInfo.append("\nCurrent stack trace:\n");
        StackTraceElement eles[] = Thread.currentThread().getStackTrace();
        // The first two frames are skipped, and any frame whose text contains the module name is
        // dropped, so frames from this SDK's package do not appear.
        for (int i=2; i < eles.length; i++) {
            StackTraceElement one = eles[i];
            String traceinfo = one.toString();
            if (!traceinfo.contains(MODULE_NAME)) {
                sbCrashInfo.append("\t").append(traceinfo).append("\n");
            }
        }

        handler.submitReport(sbCrashInfo.toString(),  "java", "userlog");
    }

    /**
     * A null or empty stack string is not sent. The type "catchedexception" contains "catched", so
     * the report is exempt from the daily limit and is not counted.
     */
    public static void uploadCatchedException(Throwable e) {
        CrashHandler handler = getInstance();
        if (handler == null) return;
        String crashInfo = Utils.stackTraceToString(e);
        // empty stack trace is illegal
        if (crashInfo != null && crashInfo.compareTo("") != 0) {
            handler.submitReport(crashInfo,  "java", "catchedexception");
        }
    }

    /**
     * These setters write into the shared strategy and do nothing before init.
     */
    public static void setUserScene(String scene) {
        if (strategy == null) return;
        strategy.setScene(scene);
    }

    public static void setUserTag(String userTag) {
        if (strategy == null) return;
        strategy.setUserTag(userTag);
    }

    public static void addUserParam(String key, String value) {
        if (strategy == null) return;
        strategy.addUserDefinedParam(key, value);
    }

    /**
     * An empty key or value is ignored, and JSON errors are swallowed. A later put with the same
     * key replaces the earlier value.
     */
    private void putExtra(String key, String value) {
        if (key.equals("") || value.equals(""))
            return;
        try {
            customInfo.put(key, value);
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * uncaught exception callback: reports the exception, then passes it to the
     * previous default handler or, if there is none, goes home and kills the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean handled = false;
        // The report finishes, or its join times out, before the exception is forwarded, because
        // the previous handler may end the process.
        if (ex != null) {
            handled = reportException(ex);
        }

        // The else branch runs only when no handler was installed before init.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // go to the home screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);

            // kill the crashed process
            android.os.Process.killProcess(android.os.Process.myPid());
            ActivityManager am = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(appContext.getPackageName());
        }
    }

    /**
     * The exception text goes into the internal breadcrumb list, not the track log. The report is
     * then sent synchronously with tag "java", and the result is true for any non-null exception.
     */
    private boolean reportException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        String crashInfo = Utils.stackTraceToString(ex);
        recordBreadcrumb(ex.toString());
        sendReportsToServer(crashInfo, "java");
        return true;
    }

    /**
     * Synchronous path: the thread runs with async off and is joined for at most the uploader's
     * timeout budget, then flush stores the content if the upload has not confirmed. If the join
     * times out first, flush stores whatever content is built while pending is still true. The
     * type is always "exception", so the report counts toward the daily limit. The result is false
     * only before init.
     */
    public boolean sendReportsToServer(String crashInfo, String tag) {
        if (appContext == null) {
            return false;
        }
        try {
            CrashReportData report = new CrashReportData(crashInfo).setTag(tag);
            report.setExceptionType("exception");
            CrashHandleThread thread = new CrashHandleThread(report).setAsync(false);
            thread.start();
            thread.join(CrashUploader.getTimeoutBudget());
            thread.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Collect global info into JSONObject
     * @return JSONObject
     */
    private JSONObject buildMachineInfo(Context ctx) {
        // The fields are filled in order, and the first exception stops filling; the partly filled
        // object is still returned.
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put("", "android");
            jsonInfo.put("STARTTIME", startTime);
            jsonInfo.put("CRASHTIME", System.currentTimeMillis());

            // apk hash
            String appCrc = AppInfo.getApkCrc(ctx);
            jsonInfo.put("FILEHASH", appCrc);

            // device info
            DeviceInfo deviceInfo = new DeviceInfo();
            String imei = deviceInfo.getImei(ctx);
            jsonInfo.put("IMEI", imei);
            // Hardwar Device Id
            String did = DeviceInfo.readAndroidId(ctx);
            jsonInfo.put("DEVICEID", did);

            // fill all device fields
            boolean usedBackupHash = fillDeviceFields(jsonInfo, ctx);
            // fillDeviceFields returns true when some Build field had to be looked up natively,
            // and in that case "fail" is recorded under the key "java".
            if (usedBackupHash) {
                jsonInfo.put("java", "fail");
            }

            // Memory info
            jsonInfo.put("MemoryInfo", DeviceInfo.getMemoryInfo(ctx));

            // CPU usage
            jsonInfo.put("CpuUsage", DeviceInfo.getCpuUsage());

            // root
            boolean isroot = false;
            // A native answer of "True" or "False" decides. Any other non-empty answer leaves the
            // value false, while a null or empty answer falls back to checking whether su binaries
            // exist and are executable.
            String rootStatus = NativeCrashHandler.isRoot(ctx, null);
            if (rootStatus != null && !rootStatus.equals("")) {
                if (rootStatus.compareTo("True") == 0) {
                    isroot = true;
                }
                if (rootStatus.compareTo("False") == 0) {
                    isroot = false;
                }
            } else {
                String path = "";
                String xbinPath = "/system/xbin/su";
                isroot = new File(path).exists() && DeviceInfo.isExecutable(path)
                        || new File(xbinPath).exists() && DeviceInfo.isExecutable(xbinPath);
            }
            jsonInfo.put("IsRoot", isroot);

            // screen resolution
            String resolution = DeviceInfo.getResolution(ctx);
            jsonInfo.put("RESOLUTION", resolution);

            // screen mode, portrait or landscape
            int mode = -1;
            // Portrait maps to 0, landscape to 1, and any other orientation to -1.
            switch (ctx.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    mode = 0;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mode = 1;
                    break;
                default:
                    mode = -1;
            }
            jsonInfo.put("DIRECTION", mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonInfo;
    }

    /**
     * Reads every declared static field of Build by reflection and stores it under its own field
     * name. The ABI arrays are joined, and MODEL is capped at 32 characters. A field whose value
     * prints as "null" triggers a single native lookup, guarded by nativeInfoRequested, and takes
     * its value from that JSON when present, otherwise it is omitted. The return value says
     * whether the native lookup was attempted, and an exception ends the loop early.
     */
    private static boolean fillDeviceFields(JSONObject json, Context ctx) {
        boolean nativeInfoRequested = false;
        String nativeInfo = null;
        try {
            json.put("OSVERSION", Build.VERSION.RELEASE);

            Field[] fields = Build.class.getDeclaredFields();
            if (fields == null) {
                return nativeInfoRequested;
            }

            for (Field field : fields) {
                // Needed because getDeclaredFields also returns non-public fields, and reading
                // those would otherwise throw.
                field.setAccessible(true);
                String name = field.getName();
                String value = String.valueOf(field.get(null));
                if (name.equalsIgnoreCase("SUPPORTED_32_BIT_ABIS")
                        || name.equalsIgnoreCase("SUPPORTED_64_BIT_ABIS")
                        || name.equalsIgnoreCase("SUPPORTED_ABIS")) {
                    // Arrays would otherwise print as a type and hash code through String.valueOf.
                    value = DeviceInfo.joinArray(field.get(null));
                } else if (name.equalsIgnoreCase("MODEL") &&
                        value != null && value.length() > 32) {
                    value = value.substring(0, 32);
                }

                if (value == null || value.equalsIgnoreCase("null")) {
                    if (!nativeInfoRequested) {
                        nativeInfoRequested = true;
                        // fall back using jni
                        nativeInfo = NativeCrashHandler.collectJniDeviceInfo(ctx, null);
                    }
                    if (nativeInfo != null && nativeInfo.length() > 0) {
                        // The native JSON is parsed again for each missing field; only fields
                        // named in it are filled.
                        JSONObject jniJson = new JSONObject(nativeInfo);
                        if (jniJson.has(name)) {
                            value = jniJson.getString(name);
                            json.put(name, value);
                        }
                    }
                } else {
                    json.put(name, value);
                }
            }

            String cpuAbi = DeviceInfo.getCpuAbi();
            if (!cpuAbi.equals("")) {
                json.put("", cpuAbi);
            }

            json.put("", "");
        } catch (Exception e) {
            // ignore
        }
        return nativeInfoRequested;
    }

    /**
     * Cached pool shared by the daily upload task and asynchronous reports; it creates threads as
     * needed.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private AnrMonitor anrMonitor = null;

    // one lock for every report thread, so the read-increment-write of the count is not raced
    private final ReentrantLock crashCountLock = new ReentrantLock();

    /**
     * The counter is keyed by the local date in yyyy-MM-dd form. On the same day, a stored count
     * of 1000 returns true and 999 returns false. On a new day the date is stored and the count
     * reset to 0, and the result is false.
     */
    final boolean isDailyLimitReached() {
        boolean exceed = false;
        crashCountLock.lock();
        try {
            SharedPreferences preferences = appContext.getSharedPreferences(
                    "CrashTimes", Context.MODE_PRIVATE);
            String time = preferences.getString("date", "");
            int totalTimes = preferences.getInt("crashTimes", 0);

            Calendar ca = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            String currentTime = df.format(ca.getTime());
            if (time.equals(currentTime)) {
                if (totalTimes >= MAX_DAILY_CRASHES) {
                    exceed = true;
                }
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("date", currentTime);
                editor.putInt("crashTimes", 0);
                // commit writes synchronously, so a crash thread sees the reset before the upload
                // starts.
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            crashCountLock.unlock();
        }
        return exceed;
    }

    /**
     * Increments without looking at the date. run calls isDailyLimitReached before this, which
     * resets the count when the day has changed.
     */
    private void incrementCrashCount() {
        crashCountLock.lock();
        try {
            // increase total times
            SharedPreferences preferences = appContext.getSharedPreferences(
                    "CrashTimes", Context.MODE_PRIVATE);
            int totalTimes = preferences.getInt("crashTimes", 0);
            totalTimes++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("crashTimes", totalTimes);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            crashCountLock.unlock();
        }
    }

    /**
     * Same synchronous path with no tag.
     */
    public boolean sendReportsToServer(String crashInfo) {
        return sendReportsToServer(crashInfo, null);
    }

    /**
     * Runs as its own thread on the fatal-crash path (start, then join), or as a Runnable on the
     * pool for queued reports. pending stays true until the upload succeeds or writeLog succeeds,
     * and reportContent is empty until the body has been built.
     */
    public class CrashHandleThread extends Thread {
        private CrashReportData report;
        private boolean pending = true;
        private String reportContent = "";
        private boolean async = true;

        public CrashHandleThread(CrashReportData report) {
            this.report = report;
        }

        /**
         * Holding the object's lock, it writes only while pending and only non-empty content, and
         * clears pending once writeLog reports success. The flush inside run and the caller's
         * flush after join therefore write at most once when the first write succeeds.
         */
        public synchronized void flush() {
            if (pending && !reportContent.equals("")) {
                pending = !CrashLogManager.getInstance().writeLog(
                        reportContent, crashLogDir);
            }
        }

        /**
         * Returns this for chaining; the flag is passed through to CrashUploader.upload.
         */
        public CrashHandleThread setAsync(boolean async) {
            this.async = async;
            return this;
        }

        @Override
        public void run() {
            try {
                boolean internalException = false;
                // Types containing "userlog" or "catched" count as internal: they skip the daily
                // limit and do not raise the count.
                String curExpType = report.getExceptionType();
                if (!curExpType.equals("")) {
                    if (curExpType.contains("userlog")||curExpType.contains("catched")) {
                        internalException = true;
                    }
                }

                if (!internalException && isDailyLimitReached()) {
                    return;
                }
                // buildRequestBody returns the empty string on any failure, and flush then writes
                // nothing.
                reportContent = buildRequestBody(report);
                if (!CrashUploader.upload(reportContent, AppConfig.CRASH_LOG_TYPE, async)) {
                    flush();
                } else {
                    pending = false;
                    // user logs and caught exceptions do not count towards the daily limit
                    if (!internalException) {
                        incrementCrashCount();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the report on the pool with async left on. The result is true once it is queued, or
     * false before init.
     */
    public boolean asySendReportToServer(CrashReportData report) {
        if (appContext == null) {
            return false;
        }
        executor.execute(new CrashHandleThread(report));
        return true;
    }

    /**
     * Wraps the text, tag and type into a report and queues it, so the caller never waits for the
     * upload.
     */
    protected final boolean submitReport(String crashinfo, String tag, String expType) {
        CrashReportData report = new CrashReportData(crashinfo).setTag(tag);
        report.setExceptionType(expType);
        return asySendReportToServer(report);
    }

    // custom device info
    private String getCustomInfoString() {
        return customInfo.toString();
    }

    /**
     * Uses the report's own thread info when it has some, otherwise stacks of all threads, plus
     * logcat and the ANR fields. A failure goes into the track log, and whatever was filled is
     * returned.
     */
    private static JSONObject buildCrashExtras(Context ctx, CrashReportData report) {
        JSONObject extraInfo = new JSONObject();
        try {
            // Get the tracelog
            JSONArray log = report.getThreadInfo();
            if (log == null) {
                log = LogCollector.getAllThreadStacks();
            }
            extraInfo.put("ThreadInfo", log);
            String slog = LogCollector.getLogcat(ctx);
            extraInfo.put("Syslog", slog);

            extraInfo.put("AnrMessage", report.getAnrMessage());
            extraInfo.put("AnrTrace", report.getAnrTrace());
        } catch (Exception e) {
            leaveBreadcrumb("getCrashExtendsInfo:" + e.toString());
        }
        return extraInfo;
    }

    /**
     * Reads the strategy's user fields, each left empty before init. An empty channel falls back
     * to the one from the app info.
     */
    private static JSONObject buildExtraInfo(Context ctx) {
        String channel = "";
        String userId = "";
        String userTag = "";
        String scene = "";
        String tracklog = "";
        if (strategy != null) {
            channel = strategy.getChannel();
            userId = strategy.getUserId();
            userTag = strategy.getUserTag();
            scene = strategy.getScene();
            tracklog = strategy.getTrackLog();
        }

        if (channel == null || channel.equals(""))
            channel = AppInfo.getChannel(ctx);

        JSONObject extraInfo = new JSONObject();
        try {
            //put the channer infomation and user id
            extraInfo.put("Channel", channel);
            extraInfo.put("UserId", userId);
            extraInfo.put("UserTag", userTag); // custom tag
            extraInfo.put("Scene", scene); // custom scene
            extraInfo.put("UserLog", tracklog); // custom tracklog
        } catch (Exception e) {
            // ignore
        }
        return extraInfo;
    }

    /**
     * Returns an empty object before init.
     */
    private static JSONObject getUserParams() {
        JSONObject userParams = new JSONObject();
        if (strategy != null) {
            userParams = strategy.getUserDefineParam();
        }
        return userParams;
    }

    /**
     * Returns the empty string on failure. That empty result leads buildRequestBody to omit the
     * data parameter and return the empty string itself.
     */
    private static String encryptPayload(String content) {
        String packedContent = "";
        try {
            byte[] enckey = CryptoUtils.decodeKey("");
            packedContent = CryptoUtils.encrypt(enckey, content);
        } catch (Exception ex) {
            leaveBreadcrumb("" + ex.toString());
        }
        return packedContent;
    }

    /**
     * Crash text, app info, crash extras, machine info, extra info and user params are assembled
     * and then encrypted as a whole. Any exception yields the empty string.
     */
    private String buildReportJson(CrashReportData report) {
        String encryptContent = "";
        JSONObject cinfo = new JSONObject();
        try {
            Context ctx = appContext;
            // application info
            String appname = AppInfo.getAppName(ctx);
            String version = getAppVersionName(ctx);
            String packageName = ctx.getPackageName();

            String crashinfo = report.getCrashInfo();
            cinfo.put("crashinfo", crashinfo);
            cinfo.put("appname", appname);
            cinfo.put("version", version);
            cinfo.put("packagename", packageName);
            cinfo.put("tag", report.getTag());
            cinfo.put("exceptiontype", report.getExceptionType());

            cinfo.put("crashinfoExtends", buildCrashExtras(ctx, report));
            cinfo.put("machineInfo", buildMachineInfo(ctx));

            // Runs before buildExtraInfo, so breadcrumbs copied into the track log on an
            // out-of-memory crash appear in this report's UserLog.
            flushBreadcrumbsOnOom(crashinfo);
            cinfo.put("extraInfo", buildExtraInfo(ctx));
            cinfo.put("userParam", getUserParams());
            encryptContent = encryptPayload(cinfo.toString());
        } catch (Exception e) {}

        return encryptContent;
    }

    /**
     * Joins the version name and the strategy's suffix with an underscore: "2.0" with suffix
     * "beta" gives "2.0_beta", and an empty suffix leaves "2.0".
     */
    private static String getAppVersionName(Context ctx) {
        String version = "";
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(AppInfo.getVersionName(ctx));
            if (strategy != null) {
                String suffix = strategy.getVersionSuffix();
                if (!Utils.isEmpty(suffix)) {
                    builder.append("_").append(suffix);
                }
            }
            version = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * This method cannot be called before the init
     * @return appId
     */
    public String getAppID() {
        String id = strategy.getAppId();
        if (id.equals("")) {
            id = AppInfo.getAppId(appContext);
        }
        return id;
    }

    /**
     * Builds the head, sdkversion and data parameters and encodes them as a query with UTF-8. The
     * result stays empty unless the encrypted data is non-empty. The recorded lengths go to the
     * internal breadcrumb list, which only surfaces on out-of-memory reports.
     */
    private String buildRequestBody(CrashReportData report) {
        String payload = "";
        try {
            Map<String, String> params = new HashMap<String, String>();
            boolean isValid = false;

            // head
            String head = CrashUploader.buildHeader(getAppID(), true);
            params.put("head", head);
            recordBreadcrumb("head:" + head.length());

            // sdkversion
            String sdkversion = getCustomInfoString();
            params.put("sdkversion", sdkversion);
            recordBreadcrumb("sdkversion:" + sdkversion.length());

            // data
            String reportJson = buildReportJson(report);
            if (!reportJson.equals("")) {
                params.put("data", reportJson);
                isValid = true;
                recordBreadcrumb("data:" + reportJson.length());
            }

            if (isValid)
                payload = CrashUploader.buildQuery(params, "UTF-8");
        } catch (Exception ex) {}

        return payload;
    }

    /**
     * Internal diagnostics; copied into the track log only when a crash is an out-of-memory error
     * that mentions this module.
     */
    private List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<String>(16));
    private void recordBreadcrumb(String breadcrumb) {

        try {
            if (breadcrumbs != null) {
                breadcrumbs.add(breadcrumb);
            }
        }catch (Exception e) {
            leaveBreadcrumb(e.toString());
        }
    }

    /**
     * Iteration happens inside a block synchronized on the list, as Collections.synchronizedList
     * requires for traversal. Each crumb still goes through the caps in trackBreadcrumb.
     */
    private void flushBreadcrumbsOnOom(String content) {
        if (content.contains("java.lang.OutOfMemoryError") &&content.contains(MODULE_NAME)){
            synchronized (breadcrumbs) {
                for (String crumb : breadcrumbs) {
                    leaveBreadcrumb(crumb);
                }
            }
        }
    }

    /**
     * The size check uses the untruncated length against 102400 characters. With a
     * 102300-character log, a 150-character crumb gives 102450 and is dropped, while a
     * 50-character crumb is appended. An accepted crumb longer than 200 characters is truncated to
     * 200.
     */
    public void trackBreadcrumb(String breadcrumb) {
        synchronized (this) {
            if (breadcrumb == null || strategy == null) {
                return;
            }
            if (breadcrumb.length() + strategy.getTrackLog().length() > 100 * 1024) {
                return ;
            }
            if (breadcrumb.length() > 200) {
                breadcrumb = breadcrumb.substring(0, 200);
            }
            strategy.appendTrackLog(breadcrumb);
        }
    }

    public UserStrategy getUserStrategy() {
        return strategy;
    }

    /**
     * Calls the static getVersion of a wrapper application class by reflection, only when this
     * object's runtime class name matches the literal. Any failure, including a missing class,
     * returns the empty string.
     */
    private String getAppVersion() {
        String version = "";
        try {
            Class<?> cls = null;
            if (getClass().getName().equals("com.netease.nis.bugrpt.CrashHandler")) {
                cls = Class.forName("com.netease.nis.wrapper.MyApplication");
                if (cls != null) {
                    Method method = cls.getMethod("getVersion");
                    version = (String) method.invoke(null);
                }
            }
        } catch(Exception e) {
            // catch all
        }
        return version;
    }

    /**
     * Scans the process's memory map for a line naming the native library. A read error leaves the
     * result false, and the reader is closed in every case.
     */
    private boolean isNativeLoaded() {
        final String library = "libbugrpt.so";
        boolean found = false;
        if (getClass().getName().equals("com.netease.nis.bugrpt.CrashHandler")) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/self/maps"));
                String line;
                while((line = reader.readLine()) != null){
                    if(line.contains(library)){
                        found = true;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {}
            }
        }

        return found;
    }
}
