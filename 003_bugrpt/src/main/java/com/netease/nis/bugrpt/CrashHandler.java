/*
 * Installs a process-wide uncaught exception handler that turns Java crashes, caught exceptions,
 * user logs and WebView script errors into CrashReportData and uploads them through
 * ReportUploadThread. One shared instance is set up once by init. Init stores the UserStrategy in
 * a static field, records SDK versions in extraInfo, optionally starts native and ANR monitoring,
 * submits startup info and schedules upload of saved crash logs. Fatal crashes are sent on the
 * crashing thread with a bounded wait, and control then passes to the previously installed
 * handler; other reports go to a cached thread pool. Reports are not sent until init has set
 * context, and the user-data setters are ignored until userStrategy is set.
 */
package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.CrashReportData;
import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;
import com.netease.nis.bugrpt.crash.JS.JsAssets;
import com.netease.nis.bugrpt.crash.ReportUploadThread;
import com.netease.nis.bugrpt.crash.anr.AnrMonitor;
import com.netease.nis.bugrpt.report.ForegroundTracker;
import com.netease.nis.bugrpt.report.ReportTask;
import com.netease.nis.bugrpt.user.AbstractNetClient;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.AppInfoUtils;
import com.netease.nis.bugrpt.util.CrashLogManager;
import com.netease.nis.bugrpt.util.CrashUploader;
import com.netease.nis.bugrpt.util.CryptoUtils;
import com.netease.nis.bugrpt.util.HttpNetClient;
import com.netease.nis.bugrpt.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements UncaughtExceptionHandler {

    public static final String EMPTY_STRING = "";
    public static final String TAG = "bugrpt";

    // log types routed by CrashUploader.uploadData
    public static final int LOGTYPE_CRASH = 1;
    public static final int LOGTYPE_EXCEPTION = 2;
    public static final int LOGTYPE_USER = 3;
    public static final int LOGTYPE_STARTUP = 4;

    /**
     * Created lazily by getInstance; every static entry point reaches the handler through it.
     */
    private static CrashHandler instance;
    /**
     * Static so the static user-data setters can reach it; it is null until init runs, and those
     * setters return silently while it is null.
     */
    private static UserStrategy userStrategy = null;

    /**
     * The handler that was installed before init; uncaughtException forwards to it so that handler
     * still sees the crash.
     */
    private UncaughtExceptionHandler defaultHandler;
    private Context context = null;

    /**
     * Tag-to-version pairs attached as custom params to every upload; filled by putExtra.
     */
    private JSONObject extraInfo = new JSONObject();
    private long startTime = 0;
    /**
     * Stays empty if getFilesDir fails or returns null; otherwise it is the crashlog folder under
     * the app's files directory, passed to every upload and to the scheduled log upload.
     */
    private String crashLogPath = EMPTY_STRING;
    private boolean initialized = false;

    /**
     * Runs startup reports and asynchronous uploads; a cached pool creates threads as needed, so
     * concurrent reports don't wait for one another.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Created lazily by scheduleReportTask with two threads; stays null when no delayed startup
     * report was needed.
     */
    ScheduledExecutorService scheduler = null;
    ForegroundTracker activityMonitor = null;

    private AnrMonitor anrMonitor = null;

    private static AbstractNetClient netClient = null;
    /**
     * Remember the last WebView and URL that were set up, so repeated setJavascriptMonitor calls
     * for the same page return early; the weak reference lets that WebView be garbage collected.
     */
    private static String lastJsUrl = null;
    private static WeakReference<WebView> lastJsView = null;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public static void init(Context context) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null) {
            crashHandler.init(context, null, EMPTY_STRING);
        }
    }

    /**
     * Builds a strategy on the application context and records the caller's version before running
     * the normal init, so the strategy takes effect only if init has not run yet.
     */
    public static void agentInit(Context context, String appId, String version, String tag) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null) {

            Context appContext = context.getApplicationContext();
            UserStrategy strategy = new UserStrategy(appContext);
            if (appId != EMPTY_STRING)
                strategy.setAppId(appId);

            if (tag.startsWith("")) {
                crashHandler.putExtra("", version);
                strategy.setCollectNdkCrash(false);
            } else
                crashHandler.putExtra(tag, version);

            crashHandler.init(appContext, strategy, EMPTY_STRING);
        }
    }

    public static void init(Context context, UserStrategy strategy) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null) {
            crashHandler.init(context, strategy, EMPTY_STRING);
        }
    }

    /**
     * Runs once: later calls return at once because initialized is set at the end. The steps
     * depend on their order: the previous default handler must be read before this one replaces
     * it, and crashLogPath must be set before scheduleUpload reads it.
     */
    public void init(Context context, UserStrategy strategy, String special) {
        if (initialized)
            return;
        this.context = context;

        // A null strategy falls back to default settings built from the context.
        if (strategy != null)
            userStrategy = strategy;
        else
            userStrategy = new UserStrategy(this.context);

        String androidSdkTag = "java";
        String androidSdkVersion = "4.2.8";

        putExtra(androidSdkTag, androidSdkVersion);
        String appVersion = AppInfoUtils.getAppVersion(this.getClass().getName());
        userStrategy.setUserTag(appVersion);

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Native collection starts here only when AppInfoUtils reports the native library as not
        // loaded for this class and the strategy asks for NDK crashes; agentEnableNdkCrashCollect
        // can start it separately.
        if (!AppInfoUtils.isNativeLibLoaded(this.getClass().getName()) && (userStrategy.isNdkCrashMonitored())) {
            initNdkCrashCollectInternal(context);
        }

        startTime = System.currentTimeMillis();

        initCrashLogPath();

        if (userStrategy.isAnrMonitored()) {
            anrMonitor = new AnrMonitor(context);
            anrMonitor.startMonitor();
        }

        // Replaces any client set before init with an HttpNetClient.
        CrashHandler.setNetClient(new HttpNetClient());

        if (userStrategy.isStartupInfoMonitored()) {
            submitStartupInfo();
        }

        // Saved crash logs are scheduled for upload only when a network is available at init time;
        // otherwise nothing is scheduled from here.
        if (Utils.isNetworkAvailable(context)) {
            CrashLogManager.getInstance().scheduleUpload(crashLogPath);
        }

        initialized = true;
    }

    /**
     * Builds a startup ReportTask that carries the SDK versions and the strategy. When
     * Utils.isWithinFiveMinutesOfMidnight reports true, the task takes the delayed path in
     * scheduleReportTask; otherwise it runs at once on the cached pool.
     */
    private void submitStartupInfo() {
        ReportTask report = new ReportTask(context).setSdkVersion(extraInfo)
                .setUserStrategy(userStrategy);

        if (Utils.isWithinFiveMinutesOfMidnight()) {
            scheduleReportTask(report);
        } else {
            executor.execute(report);
        }
    }

    /**
     * The delay depends on whether the app is in the background one second after this call. In the
     * background, nextInt(300) picks 0 to 299 seconds, so a draw of 42 runs the task 42000 ms
     * later; in the foreground it runs 500 ms later. The scheduler and the ForegroundTracker are
     * created on first use and then reused.
     */
    private void scheduleReportTask(final ReportTask reportTask) {
        if (scheduler == null)
            scheduler = Executors.newScheduledThreadPool(2);
        if (activityMonitor == null)
            activityMonitor = new ForegroundTracker(context);

        // Check the foreground state after 1000ms
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (activityMonitor.isBackground()) {
                    Random r = new Random();
                    int delay = r.nextInt(300); // 0-5 minutes delay
                    scheduler.schedule(reportTask, delay * 1000,
                            TimeUnit.MILLISECONDS);
                } else {
                    scheduler.schedule(reportTask, 500,
                            TimeUnit.MILLISECONDS);
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Null until scheduleReportTask has run once.
     */
    public ForegroundTracker getActivityStatusMonitor() {
        return activityMonitor;
    }

    private void initCrashLogPath() {
        try {
            File dir = context.getFilesDir();
            if (dir != null) {
                crashLogPath = new File(dir, "crashlog")
                        .getAbsolutePath();
            }
        } catch (Exception e) {
        }
    }

    public static void agentEnableNdkCrashCollect(Context context) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null && context != null) {
            crashHandler.initNdkCrashCollectInternal(context.getApplicationContext());
        }
    }

    /**
     * Loads and initializes the native handler through NativeCrashHandler.initNative and passes
     * the returned text to putExtra. Text from the first '(' onward is cut, together with the
     * character just before it: for 'abc (x)' the index is 4, and substring(0, 3) keeps 'abc'.
     */
    public void initNdkCrashCollectInternal(Context context) {
        String nativeInfo = NativeCrashHandler.initNative(context);
        if (!TextUtils.isEmpty(nativeInfo)) {
            int posBegin = nativeInfo.indexOf("(");
            if (posBegin != -1) {
                nativeInfo = nativeInfo.substring(0, posBegin - 1);
            }
            String ndkTag = "";
            putExtra(ndkTag, nativeInfo);
        }
    }

    /**
     * Null is ignored, so the current client stays in place.
     */
    public static void setNetClient(AbstractNetClient client) {
        if (client != null) {
            netClient = client;
        }
    }

    public static boolean setJavascriptMonitor(WebView wv, boolean isExec) {
        return setJavascriptMonitor(wv, isExec, false);
    }

    /**
     * Returns false when the WebView has no URL yet, or below API 19 unless isForce is set.
     * Returns true without doing anything when the same WebView was already set up for the same
     * URL. Otherwise it enables JavaScript, registers the bridge object and, if isExec is set,
     * injects the decrypted script through a javascript: URL.
     */
    public static boolean setJavascriptMonitor(WebView wv, boolean isExec,
                                               boolean isForce) {
        if (wv.getUrl() == null) {
            // WebView is not loaded a URL.
            return false;
        }
        // lastJsUrl and lastJsView are always assigned together, so lastJsView is non-null
        // whenever lastJsUrl is.
        if (lastJsUrl != null && lastJsUrl.equals(wv.getUrl()) && lastJsView.get() == wv) {
            return true;
        }

        if (!isForce) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Below API 19, skip unless forced.
                return false;
            }
        }
        // The page is remembered before injection, so a later call for the same page returns true
        // even if the injection below produced nothing.
        lastJsUrl = wv.getUrl();
        lastJsView = new WeakReference<WebView>(wv);
        WebSettings websettings = wv.getSettings();
        if (!websettings.getJavaScriptEnabled()) {
            websettings.setJavaScriptEnabled(true);
        }
        H5JavaScriptInterface h5Interface = H5JavaScriptInterface
                .getInstance(wv);
        String encryptStr = JsAssets.ENCRYPTED_SCRIPT;
        // below API 17 every public method of a bridge object is open to the page's scripts
        if (h5Interface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wv.addJavascriptInterface(h5Interface, "exceptionUploader");
        }
        if (isExec) {
            // If decryption fails, decryptJs returns an empty string, and only the bare
            // javascript: prefix is loaded.
            String decryptStr = decryptJs(encryptStr);
            wv.loadUrl("javascript:" + decryptStr);
        }

        return true;
    }


    /**
     * Exceptions from key decoding or decryption are swallowed, and the caller receives an empty
     * string.
     */
    private static String decryptJs(String encryptJs) {
        String decryptJs = EMPTY_STRING;

        try {
            byte[] aesKey = CryptoUtils.decodeKey(JsAssets.SCRIPT_KEY);
            decryptJs = CryptoUtils.decrypt(aesKey, encryptJs);
        } catch (Exception e) {
        }

        return decryptJs;
    }

    /**
     * Receives script error reports. crashKey is split at its first '&' into tag and version:
     * 'vue&2.6' gives tag 'vue' and version '2.6'. Without '&' the whole key is the tag and no
     * version is recorded. The stack is sent asynchronously with exception type 'exception', and
     * the result is false before init because there is no context then.
     */
    public static boolean sendReportsBridge(String stacks, String crashKey) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        boolean isUploaded = false;
        if (crashHandler != null) {
            String tag = crashKey;
            String version = "";

            int pos = crashKey.indexOf("&");
            if (pos != -1) {
                tag = crashKey.substring(0, pos);
                version = crashKey.substring(pos + 1);
                if (tag.contains(""))
                    crashHandler.putExtra("", version);
                else
                    crashHandler.putExtra(tag, version);
            }
            isUploaded = crashHandler.sendAsyncReport(stacks, tag, "exception");
        }
        return isUploaded;
    }

    /**
     * Ignored before init; otherwise the message is appended to the strategy's track log, as with
     * leaveBreadcrumb, whose path also drops null messages.
     */
    public static void setUserTrackLog(final String message) {
        if (userStrategy == null)
            return;
        userStrategy.appendTrackLog(message);
    }

    public static void leaveBreadcrumb(String message) {

        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler != null) {
            crashHandler.trackBreadcrumb(message);
        }
    }

    /**
     * Drops the report when either argument is null or the name is empty or longer than 50
     * characters. The stack is cut by Utils.truncate to 10240 and then sent asynchronously as
     * name, comment and callstack sections, tagged java with type userlog.
     */
    public static void uploadUserDefineLog(String errorName, String errorStack) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler == null)
            return;
        if (errorName == null || errorStack == null)
            return;
        if (errorName.length() > 50 || errorName.length() == 0)
            return;

        final String comments = "this is a user-defined exception\n";
        errorStack = Utils.truncate(errorStack, 10 * 1024);

        StringBuffer sb = new StringBuffer();
        sb.append("name=").append(errorName).append("\n");
        sb.append("comment=").append(comments).append("\n");
        sb.append("callstack=\n").append(errorStack);
        crashHandler.sendAsyncReport(sb.toString(), "java",
                "userlog");
    }

    public static void uploadTrackRecord(String trackContent) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler == null)
            return;
        if (trackContent == null)
            return;

        trackContent = Utils.truncate(trackContent, 10 * 1024);

        final String header = "User Track Record\nCheck for detail\n";

        StringBuffer sb = new StringBuffer();
        // The length is measured after truncation.
        sb.append(header).append("Length:").append(trackContent.length())
                .append("\n");
        sb.append("Track record:").append(trackContent)
                .append("\n\n");
        sb.append("Current stack trace:\n");
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Starts at index 2 and skips every frame whose text contains 'bugrpt', so the listed
        // stack shows the caller's frames.
        for (int i = 2; i < stacks.length; i++) {
            String line = stacks[i].toString();
            if (line.contains("bugrpt"))
                continue;
            sb.append("\t").append(line).append("\n");
        }
        crashHandler.sendAsyncReport(sb.toString(), "java",
                "userlog");
    }

    public static void uploadCatchedException(Throwable exception) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        if (crashHandler == null)
            return;
        String content = Utils.stackTraceToString(exception);
        // A null or empty stack text means nothing is sent.
        if (content == null || content.compareTo(EMPTY_STRING) == 0)
            return;

        crashHandler.sendAsyncReport(content, "java",
                "catchedexception");
    }

    public static void setUserScene(String userScene) {
        if (userStrategy != null)
            userStrategy.setScene(userScene);
    }

    public static void setUserTag(String userTag) {
        if (userStrategy != null)
            userStrategy.setUserTag(userTag);
    }

    public static void setUserId(String userId) {
        if (userStrategy != null)
            userStrategy.setUserId(userId);
    }

    public static void addUserParam(final String userParam, String tag) {
        if (userStrategy != null)
            userStrategy.addUserDefinedParam(userParam, tag);
    }

    /**
     * Each key is passed as the parameter and its value as the tag, in the same order as the
     * two-argument overload.
     */
    public static void addUserParam(Map<String, String> params) {
        if (userStrategy == null || params == null)
            return;

        Set<Entry<String, String>> entries = params.entrySet();
        for (Entry<String, String> entry : entries) {
            userStrategy.addUserDefinedParam(entry.getKey(),
                    entry.getValue());
        }
    }

    /**
     * An empty tag or version leaves extraInfo unchanged; a repeated tag replaces its earlier
     * version, and a JSONException from put is ignored.
     */
    private void putExtra(String tag, String version) {
        if (tag.equals(EMPTY_STRING) || version.equals(EMPTY_STRING))
            return;
        try {
            extraInfo.put(tag, version);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the crash synchronously on the crashing thread, then runs the user callback, then
     * hands over. Without a previous handler it opens the home screen and kills the process
     * itself.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if (exception != null) {
            String crashStr = Utils.stackTraceToString(exception);
            sendReportsToServer(crashStr, "java");
        }

        // Callback failures are printed and don't stop the hand-over below.
        try {
            userStrategy
                    .dealUserUncaughtExceptionCallback(thread, exception);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        } else {
            // this is called from an uncaught exception, we want to kill it
            Intent relauncher = new Intent(Intent.ACTION_MAIN);
            relauncher.addCategory(Intent.CATEGORY_HOME);
            relauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(relauncher);
            Process.killProcess(Process.myPid());
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(context.getPackageName());
        }
    }

    /**
     * Converts the throwable to text and sends it synchronously; returns false only for null.
     */
    private boolean sendExceptionReport(Throwable exception) {
        if (exception == null)
            return false;
        String exceptionStr = Utils.stackTraceToString(exception);
        sendReportsToServer(exceptionStr, "java");
        return true;
    }

    /**
     * Blocks the caller: the upload thread is started and joined for at most
     * CrashUploader.getRetryTimeout(), and sendReport is then called on this thread. Encryption is
     * off on this path. Returns false only when init has not set context; failures are printed and
     * the result is still true.
     */
    public boolean sendReportsToServer(String stacks, String crashTag) {
        if (context == null)
            return false;

        try {
            CrashReportData data = new CrashReportData(stacks).setTag(crashTag)
                    .setExceptionType("exception");

            ReportUploadThread uploadThread = new ReportUploadThread(data)
                    .setEncrypt(false)
                    .setStrategy(userStrategy)
                    .setLogPath(crashLogPath)
                    .setContext(context)
                    .setCustomParams(extraInfo);

            uploadThread.start();
            uploadThread.join(CrashUploader.getRetryTimeout());
            uploadThread.sendReport();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends with a null tag.
     */
    public boolean sendReportsToServer(String stacks) {
        return sendReportsToServer(stacks, null);
    }

    /**
     * Queues an encrypted upload on the cached pool and returns at once; true means queued, not
     * delivered.
     */
    public boolean asySendReportToServer(CrashReportData data) {
        if (context == null)
            return false;

        ReportUploadThread uploadThread = new ReportUploadThread(data)
                .setEncrypt(true)
                .setStrategy(userStrategy)
                .setLogPath(crashLogPath)
                .setContext(context)
                .setCustomParams(extraInfo);
        executor.execute(uploadThread);
        return true;
    }

    /**
     * upLogKey becomes the report's exception type, such as userlog or catchedexception.
     */
    private boolean sendAsyncReport(String stacks, String crashKey,
                                    String upLogKey) {
        CrashReportData data = new CrashReportData(stacks).setTag(crashKey)
                .setExceptionType(upLogKey);
        return asySendReportToServer(data);
    }

    /**
     * Null messages are dropped, and before init nothing is stored.
     */
    public void trackBreadcrumb(String message) {
        if (message == null)
            return;

        if (userStrategy != null) {
            userStrategy.appendTrackLog(message);
        }
    }

    public UserStrategy getUserStrategy() {
        return userStrategy;
    }



    /**
     * Zero until init records the current time in milliseconds.
     */
    public long getStartTime() {
        return startTime;
    }


    public static AbstractNetClient getNetClient() {
        return netClient;
    }

}
