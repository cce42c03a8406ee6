/*
 * Tests each kind of report CrashHandler sends once initialized, each awaited from StandInServer
 * and parsed as JSON: caught exceptions, user-defined logs, track records, bridge reports, user
 * values carried with a report, JavaScript errors from a WebView bridge and native crashes. It
 * also covers the track log with a zero count and under concurrent writes, the JavaScript bridge
 * at an old SDK level, H5JavaScriptInterface letting go of a WebView, and extracting a native
 * library copy again when it is outdated. setUp runs a fresh init with startup monitoring off, so
 * only the tested reports reach the server.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;
import com.netease.nis.bugrpt.user.UserStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private Application app;
    private UserStrategy strategy;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        strategy = new UserStrategy(app);
        strategy.setStartupMonitor(false);
        CrashHandler.init(app, strategy);
    }

    @Test
    public void caughtExceptionArrives() throws Exception {
        CrashHandler.uploadCatchedException(new IllegalArgumentException("caught"));

        JSONObject report = TestSupport.awaitReport("catchedexception");
        assertNotNull(report);
        assertTrue(report.getString("crashinfo").contains("java.lang.IllegalArgumentException: caught"));
        // The sdkversion object lists the Java layer's version behind a "java:" prefix.
        assertEquals("java:4.2.8", report.getJSONObject("sdkversion").getString("java"));
    }

    @Test
    public void userDefineLogChecksItsName() throws Exception {
        // The empty name and the 51-character name are refused, so only the "login" call is sent;
        // the count of one report below confirms it.
        CrashHandler.uploadUserDefineLog("", "empty name");
        CrashHandler.uploadUserDefineLog("n".repeat(51), "long name");
        CrashHandler.uploadUserDefineLog("login", "stack of login");

        JSONObject report = TestSupport.awaitReport("userlog");
        assertNotNull(report);
        // The report text opens with the log's name as name=<name> on its own line.
        assertTrue(report.getString("crashinfo").startsWith("name=login\n"));
        Thread.sleep(1000);
        assertEquals(1, StandInServer.reports().size());
    }

    @Test
    public void trackRecordArrivesWithCurrentStack() throws Exception {
        // A track record carries the message and the stack at the point of the call, introduced by
        // "Current stack trace:" and tab-indented frames.
        CrashHandler.uploadTrackRecord("opened settings");

        JSONObject report = TestSupport.awaitReport("userlog");
        assertTrue(report.getString("crashinfo").contains("Track record:opened settings"));
        assertTrue(report.getString("crashinfo").contains("Current stack trace:\n\t"));
    }

    @Test
    public void bridgeReportTakesTagBeforeAmpersand() throws Exception {
        // The part of the second argument before & becomes the report's tag, here u3d; the version
        // after it is not part of the tag.
        assertTrue(CrashHandler.sendReportsBridge("Error: at Game.update", "u3d&2.1"));

        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("u3d", report.getString("tag"));
        assertEquals("Error: at Game.update", report.getString("crashinfo"));
    }

    @Test
    public void userValuesTravelInTheNextReport() throws Exception {
        CrashHandler.setUserId("user-7");
        CrashHandler.setUserScene("checkout");
        CrashHandler.setUserTag("beta");
        CrashHandler.addUserParam("level", "12");
        // A key containing a space and "!" is expected to be dropped, while level and coins are
        // kept in userParam.
        CrashHandler.addUserParam("bad key!", "x");
        Map<String, String> more = new HashMap<>();
        more.put("coins", "300");
        CrashHandler.addUserParam(more);
        // The two lines set here and the breadcrumb added after them must appear in UserLog in the
        // order of the calls.
        CrashHandler.setUserTrackLog("first step\nsecond step");
        CrashHandler.leaveBreadcrumb("third step");

        CrashHandler.uploadCatchedException(new RuntimeException("with user values"));

        JSONObject report = TestSupport.awaitReport("catchedexception");
        JSONObject extra = report.getJSONObject("extraInfo");
        assertEquals("user-7", extra.getString("UserId"));
        assertEquals("checkout", extra.getString("Scene"));
        assertTrue(extra.getString("UserTag").contains("beta"));
        String log = extra.getString("UserLog");
        assertTrue(log.indexOf("first step") < log.indexOf("second step"));
        assertTrue(log.indexOf("second step") < log.indexOf("third step"));
        JSONObject params = report.getJSONObject("userParam");
        assertEquals("12", params.getString("level"));
        assertEquals("300", params.getString("coins"));
        assertFalse(params.has("bad key!"));
    }

    @Test
    public void javascriptErrorsTravelThroughTheBridge() throws Exception {
        WebView blank = new WebView(app);
        // A WebView that has loaded no URL is refused; one with a loaded page is accepted.
        assertFalse(CrashHandler.setJavascriptMonitor(blank, true));
        WebView view = new WebView(app);
        view.loadUrl("https://page.example/index.html");

        assertTrue(CrashHandler.setJavascriptMonitor(view, true));

        // The bridge is registered as exceptionUploader, and setting up the monitor also turns
        // JavaScript on.
        H5JavaScriptInterface bridge = (H5JavaScriptInterface) shadowOf(view).getJavascriptInterface("exceptionUploader");
        assertNotNull(bridge);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The first object lacks the expected fields and sends nothing; only the full one is sent,
        // as the single-report check below shows.
        bridge.reportJSException("{\"name\":\"TypeError\"}");
        bridge.reportJSException(new JSONObject().put("projectRoot", "/").put("context", "ctx")
                .put("url", "https://page.example/index.html").put("userAgent", "test")
                .put("language", "en").put("name", "TypeError").put("stacktrace", "at draw (app.js:3:7)")
                .put("file", "app.js").put("lineNumber", 3).put("columnNumber", 7).toString());

        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("js", report.getString("tag"));
        // crashinfo is the stacktrace followed by one "[key] = value" line per field, starting
        // with projectRoot.
        assertTrue(report.getString("crashinfo").startsWith("at draw (app.js:3:7)\n[projectRoot] = /"));
        assertTrue(report.getString("crashinfo").contains("[lineNumber] = 3"));
        Thread.sleep(500);
        assertEquals(1, StandInServer.reports().size());
    }

    @Test
    public void trackLogTakesAZeroCountAndReadsWhileItGrows() throws Exception {
        UserStrategy none = new UserStrategy(app);
        // A count of zero keeps no lines, so the log stays empty after an append.
        none.setBreadcrumbCount(0);
        none.appendTrackLog("kept nowhere");
        assertEquals("", none.getTrackLog());

        // 20000 breadcrumbs are written while this thread keeps reading the log. A read that
        // throws while the log grows fails the test, and the last step must still be kept.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                CrashHandler.leaveBreadcrumb("step " + i);
            }
        });
        writer.start();
        while (writer.isAlive()) {
            strategy.getTrackLog();
        }
        assertTrue(strategy.getTrackLog().contains("step 19999"));
    }

    @Test
    public void oldPlatformsGetNoBridgeEvenWhenForced() throws Exception {
        WebView view = new WebView(app);
        view.loadUrl("https://page.example/old.html");
        int sdk = Build.VERSION.SDK_INT;
        // At SDK 16, setJavascriptMonitor with the force flag still returns true, yet no bridge is
        // added.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertTrue(CrashHandler.setJavascriptMonitor(view, false, true));
        } finally {
            // Restores the real level even when the assert fails, because later tests read the
            // same static field.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(view).getJavascriptInterface("exceptionUploader"));
    }

    @Test
    public void bridgeLetsGoOfAViewNoLongerShown() throws Exception {
        WebView view = new WebView(app);
        // The first call for a view returns a bridge and the second returns null, so each view
        // gets at most one bridge.
        assertNotNull(H5JavaScriptInterface.getInstance(view));
        assertNull(H5JavaScriptInterface.getInstance(view));
        WeakReference<WebView> gone = new WeakReference<>(view);
        view = null;
        // Requests GC up to 50 times; the view must become collectable, so the bridge holds no
        // strong reference to it.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }

    @Test
    public void nativeLibraryCopyOlderThanTheApkIsExtractedAgain() throws Exception {
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A small APK holding a libbugrpt.so for the first supported ABI; sourceDir then
            // points the app at it.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libbugrpt.so"));
            zip.write("new build".getBytes());
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Creates an empty packaged libbugrpt.so under the data directory's lib folder and an
        // extracted copy in the app's lib dir.
        File packaged = new File(app.getCacheDir().getParent(), "lib/libbugrpt.so");
        packaged.getParentFile().mkdirs();
        packaged.createNewFile();
        File copy = new File(app.getDir("lib", 0), "libbugrpt.so");
        Files.writeString(copy.toPath(), "old build");
        // Dating the copy a minute before the APK marks it as outdated.
        copy.setLastModified(apk.lastModified() - 60000);

        NativeCrashHandler.initNative(app);

        // initNative writes the extraction target path to the track log and removes the old copy.
        assertTrue(strategy.getTrackLog().contains("unpackLibrary: Out So Path:" + copy.getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void nativeCrashIsSentAndHandedToTheCallback() throws Exception {
        AtomicReference<String> crashText = new AtomicReference<>();
        strategy.setNdkCrashCallback(crashText::set);
        // The native setup returns "" here; collectJniDeviceInfo also returns "" below.
        assertEquals("", NativeCrashHandler.initNative(app));

        // The native crash text is sent as an exception report and then passed to the NDK
        // callback.
        NativeCrashHandler.send("signal 11 (SIGSEGV) at 0x0", android.os.Process.myTid());

        JSONObject report = TestSupport.awaitReport("exception");
        assertNotNull(report);
        assertTrue(report.getString("crashinfo").startsWith("signal 11 (SIGSEGV) at 0x0"));
        assertTrue(crashText.get().startsWith("signal 11 (SIGSEGV) at 0x0"));
        assertEquals("", NativeCrashHandler.collectJniDeviceInfo(app, ""));
    }
}
