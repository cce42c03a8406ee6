/*
 * Installs a process-wide uncaught-exception handler and turns Java crashes, native crashes, ANRs,
 * WebView script errors and app-supplied logs into reports that CrashHandleThread tasks send. One
 * instance holds the context, the extraInfo JSON of component versions and the crash log
 * directory. init also sets the static UserStrategy, net client and ANR monitor. Fatal paths
 * report synchronously and wait a bounded time before the previous handler runs, while
 * app-initiated reports go through a cached thread pool. init must run first: until it sets
 * context, the send methods return false and the static setters that need the strategy do nothing.
 */
package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.CrashDetailBean;
import com.netease.nis.bugrpt.crash.CrashHandleThread;
import com.netease.nis.bugrpt.crash.CrashReportData;
import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;
import com.netease.nis.bugrpt.crash.JS.JsAssets;
import com.netease.nis.bugrpt.crash.anr.AnrMonitor;
import com.netease.nis.bugrpt.crash.anr.AnrWatchdog;
import com.netease.nis.bugrpt.crash.anr.TraceFileObserver;
import com.netease.nis.bugrpt.init.ActivityStatusMonitor;
import com.netease.nis.bugrpt.init.InitTask;
import com.netease.nis.bugrpt.tool.CacheHelper;
import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.tool.HttpUtil;
import com.netease.nis.bugrpt.tool.WrapperUtil;
import com.netease.nis.bugrpt.user.AbstractNetClient;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.CrashLogManager;
import com.netease.nis.bugrpt.util.CryptoUtils;
import com.netease.nis.bugrpt.util.HttpNetClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; it becomes the default uncaught-exception handler once init runs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String SDK_VERSION = "4.3.12";

    public static final String MODULE_NAME = "bugrpt";

    private Context context = null;

    /**
     * Maps a component tag to its version, for example "java" to SDK_VERSION, plus "ndk" or "u3d"
     * entries. It is handed to every report task and to the startup task.
     */
    private JSONObject extraInfo = new JSONObject();

    private long startTime = 0;

    /**
     * Becomes "<files dir>/crashlog" in init, or stays empty if the files dir can't be read.
     * Report tasks use it as their cache dir, and init rechecks it at startup.
     */
    private String crashLogPath = "";

    private static CrashHandler instance;

    /**
     * Static so the static setters can reach it; each of them returns silently while it is still
     * null.
     */
    private static UserStrategy userStrategy = null;

    /**
     * Set only as init's last step, so later init calls return at once.
     */
    private boolean initialized = false;

    private ExecutorService executorService = Executors.newCachedThreadPool();

    private ScheduledExecutorService scheduler = null;

    /**
     * The handler that was installed before this one; uncaught exceptions are passed on to it
     * after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private ActivityStatusMonitor activityStatusMonitor = null;
    private static AnrMonitor anrMonitor = null;
    private static AbstractNetClient netClient = null;
    /**
     * Together with lastJsView, this lets a repeat setJavascriptMonitor call for the same WebView
     * and URL return true without re-injecting. The weak reference does not keep the WebView
     * alive.
     */
    private static String lastJsUrl = null;
    private static WeakReference<WebView> lastJsView = null;

    private CrashHandler() {
    }


    /**
     * Never returns null, so the null checks in the static entry points always pass once this has
     * run.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public static void init(Context appContext) {
        CrashHandler crashHandler = getInstance();
        if(crashHandler != null){
            crashHandler.init(appContext, null, "");
        }
    }

    /**
     * Entry point for engine wrappers. It switches to the application context and only sets the
     * app id when it is non-empty. Any platform tag starting with "u3d" is stored under "u3d" and
     * turns NDK crash collection off. For example, ("u3d_5", "2.0") records "u3d":"2.0".
     */
    public static void agentInit(Context appContext, String appId, String version, String platformTag) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null) {
            appContext = appContext.getApplicationContext();
            UserStrategy strategy = new UserStrategy(appContext);
            if (!"".equals(appId)) {
                strategy.setAppId(appId);
            }
            if (platformTag.startsWith("u3d")) {
                crashHandler.putExtraInfo("u3d", version);
                strategy.setCollectNdkCrash(false);
            } else {
                crashHandler.putExtraInfo(platformTag, version);
            }
            crashHandler.init(appContext, strategy, "");
        }
    }

    public static void init(Context appContext, UserStrategy userStrategy){
        CrashHandler crashHandler = getInstance();
        if(crashHandler != null){
            crashHandler.init(appContext, userStrategy, "");
        }
    }

    /**
     * Runs once. It records the Java SDK version first, captures the existing default handler
     * before replacing it so crashes can still be chained, and starts native collection only if
     * WrapperUtil reports no earlier start and the strategy asks for it. It then prepares ANR
     * watching and the HTTP client, and sends startup info. If the network is up and a crash log
     * file exists, it schedules one delayed log check.
     */
    public void init(Context appContext, UserStrategy userStrategy, String appId) {
        if (initialized) {
            return;
        }
        context = appContext;
        if(userStrategy != null){
            CrashHandler.userStrategy = userStrategy;
        }else{
            CrashHandler.userStrategy = new UserStrategy(context);
        }

        putExtraInfo("java", SDK_VERSION);
        String userTag = WrapperUtil.ReinvokeWrapperVersion(this.getClass().getName());
        CrashHandler.userStrategy.setUserTag(userTag);
        // Must be read before the next line, or the previous handler would be lost and this
        // handler could end up chaining to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (!WrapperUtil.isBugrptAlreadyStarted(this.getClass().getName()) && CrashHandler.userStrategy.isNdkCrashMonitored()) {
            initNdkCrashCollectInternal(appContext);
        }

        startTime = System.currentTimeMillis();

        initCrashLogPath();

        if (CrashHandler.userStrategy.isAnrMonitored()) {
            // Stored in the static anrMonitor so setMonitorUIThreadANR can start or stop it later.
            // Only the trace-file observer starts here; if it can't be created, the observer is
            // left null and init goes on.
            AnrMonitor monitor = anrMonitor = new AnrMonitor(context);
            // watch the system ANR trace directory
            try {
                monitor.traceObserver = new TraceFileObserver(monitor, "/data/anr/");
                monitor.traceObserver.startWatching();
            } catch (Throwable e) {
                monitor.traceObserver = null;
            }
        }

        setNetClient(new HttpNetClient());

        if (CrashHandler.userStrategy.isStartupInfoMonitored()) {
            submitStartupInfo();
        }

        if (Common.isNetworkAvailable(context)) {
            CacheHelper checker = CacheHelper.getInstance();
            checker.setDelayTime(CrashLogManager.getInstance().getDelaySeconds());
            String logPath = crashLogPath;
            if (Common.checkFileExist(logPath)) {
                // A single-thread pool used for this one check. shutdown lets the already
                // scheduled task run, then frees the thread.
                ScheduledExecutorService logScheduler = Executors.newScheduledThreadPool(1);
                logScheduler.schedule(checker.new CheckLogThread(logPath),
                        checker.delayTime, TimeUnit.MILLISECONDS);
                // the scheduled check still runs; the thread ends after it
                logScheduler.shutdown();
            }
        }

        initialized = true;
    }

    /**
     * During the hours Common.isInMidNight reports, the startup task goes through delayed
     * scheduling; otherwise it runs at once on the cached pool.
     */
    private void submitStartupInfo() {
        InitTask task = new InitTask(context);
        task.setSdkVersion(extraInfo);
        task.setUserStrategy(CrashHandler.userStrategy);
        if (Common.isInMidNight()) {
            scheduleWithActivityCheck(task);
        } else {
            executorService.execute(task);
        }
    }

    /**
     * After 1 s it checks whether the app is in the background. If it is, the task is delayed by a
     * random whole number of seconds from 0 to 299: nextInt(300) = 120 gives 120000 ms. Otherwise
     * the task runs after 500 ms. The monitor is only created here, so getActivityStatusMonitor
     * returns null until this path runs.
     */
    private void scheduleWithActivityCheck(final InitTask task) {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(2);
        }
        if (activityStatusMonitor == null) {
            activityStatusMonitor = new ActivityStatusMonitor(context);
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (activityStatusMonitor.isAppBackground()) {
                    int delaySeconds = new Random().nextInt(300);
                    scheduler.schedule(task, delaySeconds * 1000, TimeUnit.MILLISECONDS);
                    return;
                }
                scheduler.schedule(task, 500, TimeUnit.MILLISECONDS);
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public ActivityStatusMonitor getActivityStatusMonitor() {
        return activityStatusMonitor;
    }

    /**
     * Any failure leaves crashLogPath empty instead of aborting init.
     */
    private void initCrashLogPath() {
        try {
            File appFilePath = context.getFilesDir();
            if (appFilePath != null) {
                crashLogPath = new File(appFilePath, "crashlog").getAbsolutePath();
            }
        } catch (Exception e) {
        }
    }

    public static void agentEnableNdkCrashCollect(Context appContext) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null && appContext != null) {
            crashHandler.initNdkCrashCollectInternal(appContext.getApplicationContext());
        }
    }

    /**
     * An empty result from native init means the library was absent or failed to load. The NDK
     * version is taken as the text ending one character before the first "(", so "2.1 (arm)"
     * records "ndk":"2.1". With no "(" nothing is recorded.
     */
    public void initNdkCrashCollectInternal(Context appContext) {
        String initInfo = NativeCrashHandler.initNative(appContext);
        if (TextUtils.isEmpty(initInfo)) {
            return;
        }
        int startPos = initInfo.indexOf("(");
        if (startPos != -1) {
            putExtraInfo("ndk", initInfo.substring(0, startPos - 1));
        }
    }

    /**
     * A null argument is ignored, so the current client stays in place.
     */
    public static void setNetClient(AbstractNetClient netClient) {
        if (netClient != null) {
            CrashHandler.netClient = netClient;
        }
    }

    /**
     * Turns off password saving and file access on the WebView, then enables monitoring without
     * forcing it on pre-KitKat devices.
     */
    public static boolean setJavascriptMonitor(WebView webView, boolean evaluateJs) {
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setAllowFileAccess(false);
        return setJavascriptMonitor(webView, evaluateJs, false);
    }

    /**
     * Returns false when the page has no URL yet, or when the API level is below 19 and force15Up
     * is off. It returns true at once for the same view and URL as last time. Otherwise it enables
     * JavaScript and adds the "exceptionUploader" bridge on API 17 or higher. When evaluateJs is
     * set, it loads the decrypted script as a javascript: URL. The URL and view are remembered
     * before injection, and true is returned even when no bridge was added.
     */
    public static boolean setJavascriptMonitor(WebView webView, boolean evaluateJs, boolean force15Up) {
        // a page that was already set up keeps its JavaScript interface
        if (webView.getUrl() == null) {
            return false;
        }
        // lastJsView is never null here, because it is always assigned together with lastJsUrl.
        if (lastJsUrl != null && lastJsUrl.equals(webView.getUrl()) && lastJsView.get() == webView) {
            return true;
        }
        if (!force15Up && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        lastJsUrl = webView.getUrl();
        lastJsView = new WeakReference<WebView>(webView);
        WebSettings webSettings = webView.getSettings();
        if (!webSettings.getJavaScriptEnabled()) {
            webSettings.setJavaScriptEnabled(true);
        }
        H5JavaScriptInterface h5JavaScriptInterface = H5JavaScriptInterface.getInstance(webView);
        String scripts = JsAssets.ENCRYPTED_SCRIPT;
        // below API 17 every public method of a bridge object is open to the page's scripts
        if (h5JavaScriptInterface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(h5JavaScriptInterface, "exceptionUploader");
        }
        if (evaluateJs) {
            webView.loadUrl("javascript:" + decryptScript(scripts));
        }
        return true;
    }

    /**
     * Any decryption failure yields an empty string instead of an exception.
     */
    private static String decryptScript(String encode) {
        String script = "";
        try {
            script = CryptoUtils.decrypt(CryptoUtils.decodeKey(JsAssets.SCRIPT_KEY), encode);
        } catch (Exception e) {
        }
        return script;
    }

    /**
     * typeAndVersion has the form "tag&version": "lua&5.1" reports under tag "lua" and records
     * "lua":"5.1". Tags containing "u3d" are recorded as "u3d". Without "&", the whole string is
     * the tag and no version is recorded. The result is whether the report was queued.
     */
    public static boolean sendReportsBridge(String exception, String typeAndVersion) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null) {
            String tag = typeAndVersion;
            String version = "";
            int boundPos = typeAndVersion.indexOf("&");
            if (boundPos != -1) {
                tag = typeAndVersion.substring(0, boundPos);
                version = typeAndVersion.substring(boundPos + 1);
                if (tag.contains("u3d")) {
                    crashHandler.putExtraInfo("u3d", version);
                } else {
                    crashHandler.putExtraInfo(tag, version);
                }
            }
            return crashHandler.sendReportAsync(exception, tag, "exception");
        }
        return false;
    }

    public static void setUserTrackLog(String trackLog) {
        if (userStrategy == null) {
            return;
        }
        userStrategy.appendTrackLog(trackLog);
    }

    public static void leaveBreadcrumb(String logMsg) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null) {
            crashHandler.trackBreadcrumb(logMsg);
        }
    }

    /**
     * Null arguments and an empty name are ignored. The name is cut to 50 characters and the
     * callstack to 10240, then both are wrapped in a name/comment/callstack text sent
     * asynchronously as a "userlog".
     */
    public static void uploadUserDefineLog(String exceptionName, String callstack) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null && exceptionName != null && callstack != null) {
            if (exceptionName.length() == 0) {
                return;
            }
            exceptionName = Common.truncateUserInput(exceptionName, 50);
            callstack = Common.truncateUserInput(callstack, 10240);
            StringBuffer logBuff = new StringBuffer();
            logBuff.append("name=").append(exceptionName);
            logBuff.append("\ncomment=this is a user-defined exception\n");
            logBuff.append("\ncallstack=\n");
            logBuff.append(callstack);
            String report = logBuff.toString();
            crashHandler.sendReportAsync(report, "java", "userlog");
        }
    }

    /**
     * The record is cut to 10240 characters, and Length reports the cut size. The current stack is
     * appended from index 2 onward, leaving out every frame whose text contains MODULE_NAME, so
     * frames from this SDK's package are not included.
     */
    public static void uploadTrackRecord(String trackBuff) {
        CrashHandler crashHandler = getInstance();
        if (crashHandler != null && trackBuff != null) {
            trackBuff = Common.truncateUserInput(trackBuff, 10240);
            StringBuffer buffer = new StringBuffer();
            buffer.append("User Track Record\nCheck for detail\n");
            buffer.append("Length:" + trackBuff.length());
            buffer.append("\nTrack record:" + trackBuff).append("\n\n");
            buffer.append("Current stack trace:\n");
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            for (int i = 2; i < traceElements.length; i++) {
                String elementLine = traceElements[i].toString();
                if (!elementLine.contains(MODULE_NAME)) {
                    buffer.append("\t").append(elementLine).append("\n");
                }
            }
            crashHandler.sendReportAsync(buffer.toString(), "java", "userlog");
        }
    }

    /**
     * An empty or null trace string is not sent.
     */
    public static void uploadCatchedException(Throwable throwable) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null) {
            String stackTrace = Common.exceptionToString(throwable);
            if (stackTrace != null && stackTrace.compareTo("") != 0) {
                crashHandler.sendReportAsync(stackTrace, "java", "catchedexception");
            }
        }
    }

    public static void setUserScene(String scene) {
        if (userStrategy != null)
            userStrategy.setScene(scene);
    }

    public static void setUserTag(String userTag) {
        if (userStrategy != null) {
            userStrategy.setUserTag(userTag);
        }
    }

    public static void setUserId(String userId) {
        if (userStrategy != null) {
            userStrategy.setUserId(userId);
        }
    }

    public static void addUserParam(String key, String value) {
        if (userStrategy != null) {
            userStrategy.addUserDefinedParam(key, value);
        }
    }

    public static void addUserParam(Map<String, String> userParams) {
        if (userStrategy != null && userParams != null) {
            for (Map.Entry<String, String> entry : userParams.entrySet()) {
                userStrategy.addUserDefinedParam(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Empty tags or versions are ignored. A repeated tag overwrites its earlier version, because
     * JSONObject.put replaces existing keys.
     */
    private void putExtraInfo(String tag, String version) {
        if (tag.equals("") || version.equals("")) {
            return;
        }
        try {
            extraInfo.put(tag, version);
        } catch (JSONException e) {

        }
    }

    /**
     * Reports synchronously first so the report is handled before the process goes down. Then it
     * runs the user callback, whose exceptions are caught so chaining still happens. Finally it
     * passes control to the previous handler, or, with none, sends the user to the home screen and
     * kills the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (throwable != null) {
            String trace = Common.exceptionToString(throwable);
            sendReportsToServer(trace, "java");
        }
        try {
            userStrategy.dealUserUncaughtExceptionCallback(thread, throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            Intent intent2Home = new Intent(Intent.ACTION_MAIN);
            intent2Home.addCategory(Intent.CATEGORY_HOME);
            intent2Home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2Home);
            android.os.Process.killProcess(android.os.Process.myPid());
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .killBackgroundProcesses(context.getPackageName());
        }
    }

    private boolean sendExceptionReport(Throwable tr) {
        if (tr == null) {
            return false;
        }
        String report = Common.exceptionToString(tr);
        sendReportsToServer(report, "java");
        return true;
    }

    /**
     * The task runs on its own thread, and the caller blocks at most HttpUtil.getSynSendWaitTime()
     * in join before flush. With idle false it is treated as a foreground, fatal-path send. Once
     * context is set, the method returns true even if this fails.
     */
    public boolean sendReportsToServer(String exception, String tag) {
        if (context == null) {
            return false;
        }
        try {
            CrashDetailBean builder =
                    new CrashDetailBean(exception).setPlatformTag(tag)
                            .setExceptionType("exception");
            CrashHandleThread task = new CrashHandleThread(builder);
            task.setIdle(false);
            task.setUserStrategy(userStrategy);
            task.setCacheDir(crashLogPath);
            task.setContext(context);
            task.setSdkVersion(extraInfo);
            task.start();
            task.join(HttpUtil.getSynSendWaitTime());
            task.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends with a null platform tag.
     */
    public boolean sendReportsToServer(String exception) {
        return sendReportsToServer(exception, null);
    }

    /**
     * Queues the task on the cached pool with idle set, so the caller returns at once. A true
     * result means the task was queued, not delivered.
     */
    public boolean asySendReportToServer(CrashDetailBean reportBuilder) {
        if (context == null) {
            return false;
        }
        CrashHandleThread task = new CrashHandleThread(reportBuilder);
        task.setIdle(true);
        task.setUserStrategy(userStrategy);
        task.setCacheDir(crashLogPath);
        task.setContext(context);
        task.setSdkVersion(extraInfo);
        executorService.execute(task);
        return true;
    }

    /** The form the shared JS bridge reports in. */
    public boolean asySendReportToServer(CrashReportData data) {
        return asySendReportToServer(new CrashDetailBean(data.getCrashInfo()).setPlatformTag(data.getTag())
                .setExceptionType(data.getExceptionType()).setAnrMsg(data.getAnrMessage())
                .setAnrTraceInfo(data.getAnrTrace()));
    }

    private boolean sendReportAsync(String exception, String tag, String type) {
        CrashDetailBean reportBuilder = new CrashDetailBean(exception).setPlatformTag(tag)
                .setExceptionType(type);
        return asySendReportToServer(reportBuilder);
    }


    /**
     * A null message, or no strategy yet, is ignored.
     */
    public void trackBreadcrumb(String message) {
        if (message == null || userStrategy == null) {
            return;
        }
        userStrategy.appendTrackLog(message);
    }

    public UserStrategy getUserStrategy() {
        return userStrategy;
    }

    public long getStartTime() {
        return startTime;
    }

    public static AbstractNetClient getNetClient() {
        return netClient;
    }

    /**
     * The monitor threads are only touched if ANR monitoring was enabled at init. Passing true
     * creates the "anr_monitor" HandlerThread with its AnrHandler and starts an AnrWatchdog,
     * reusing either one if it already exists. The static running flag stops a second start.
     * Passing false calls stopMonitor. The flag is passed to AnrWatchdog in every case.
     */
    public static void setMonitorUIThreadANR(boolean monitorANR) {
        if (CrashHandler.anrMonitor != null) {
            if (monitorANR) {
                AnrMonitor monitor = CrashHandler.anrMonitor;
                try {
                    if (!AnrMonitor.running) {
                        if (monitor.monitorThread == null) {
                            monitor.monitorThread = new HandlerThread("anr_monitor");
                            monitor.monitorThread.start();
                            monitor.handler = monitor.new AnrHandler(monitor.monitorThread.getLooper());
                        }
                        if (monitor.watchThread == null) {
                            monitor.watchThread = new AnrWatchdog(monitor);
                            monitor.watchThread.start();
                        }
                        AnrMonitor.running = true;
                    }
                } catch (Exception e) {
                }
            } else {
                CrashHandler.anrMonitor.stopMonitor();
            }
        }
        AnrWatchdog.setMonitorUIThread(monitorANR);
    }
}
