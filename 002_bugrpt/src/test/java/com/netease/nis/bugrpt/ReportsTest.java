/*
 * Checks each public reporting route against the collector: named user logs, caught exceptions,
 * track records, bridged and direct sends, and user values attached to the next report. It also
 * covers JavaScript errors from monitored WebViews and native crashes passed to the user's
 * callback. setUp resets the SDK and runs init with startup monitoring off, so reports().size()
 * counts only what a test sends.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.CrashDetailBean;
import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;
import com.netease.nis.bugrpt.user.UserStrategy;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private Application app;
    /**
     * Kept in a field so a test can change the same strategy object that init received, as the
     * native crash test does with its callback.
     */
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
    public void userDefineLogRefusesEmptyNamesAndCutsLongOnes() throws Exception {
        // An empty name is expected to be refused, while a 60-character name is cut to 50 and
        // still sent, so exactly one report arrives.
        CrashHandler.uploadUserDefineLog("", "empty name");
        CrashHandler.uploadUserDefineLog("n".repeat(60), "stack");

        JSONObject report = TestSupport.awaitReport("userlog");
        assertTrue(report.getString("crashinfo").startsWith("name=" + "n".repeat(50) + "\n"));
        Thread.sleep(1000);
        assertEquals(1, StandInServer.reports().size());
    }

    @Test
    public void caughtExceptionTrackRecordAndBridgeReportsArrive() throws Exception {
        CrashHandler.uploadCatchedException(new IllegalArgumentException("caught"));
        assertTrue(TestSupport.awaitReport("catchedexception").getString("crashinfo")
                .contains("java.lang.IllegalArgumentException: caught"));

        CrashHandler.uploadTrackRecord("opened settings");
        assertTrue(TestSupport.awaitReport("userlog").getString("crashinfo").contains("Track record:opened settings"));

        // The bridge tag is the text before '&'; with "lua&5.3" the tag is lua and sdkversion.lua
        // is expected to read lua:5.3.
        assertTrue(CrashHandler.sendReportsBridge("Error: at Game.update", "lua&5.3"));
        JSONObject bridge = TestSupport.awaitReport("exception");
        assertEquals("lua", bridge.getString("tag"));
        assertEquals("lua:5.3", bridge.getJSONObject("sdkversion").getString("lua"));
    }

    @Test
    public void directSendsArrive() throws Exception {
        // sendReportsToServer is expected to return true and to use its second argument as the
        // report's tag.
        assertTrue(CrashHandler.getInstance().sendReportsToServer("sync report", "cocos"));
        assertEquals("cocos", TestSupport.awaitReport("exception").getString("tag"));

        // asySendReportToServer takes a prepared CrashDetailBean; the text, platform tag and
        // exception type set by the builder calls are read back from the report.
        assertTrue(CrashHandler.getInstance().asySendReportToServer(
                new CrashDetailBean("async report").setPlatformTag("java").setExceptionType("anr")));
        assertEquals("async report", TestSupport.awaitReport("anr").getString("crashinfo"));
    }

    @Test
    public void userValuesTravelInTheNextReport() throws Exception {
        CrashHandler.setUserId("user-7");
        CrashHandler.setUserScene("checkout");
        CrashHandler.setUserTag("beta");
        CrashHandler.addUserParam("level", "12");
        // Entries from a map are added together. A key containing a space and '!' is expected to
        // be dropped while the valid entry is kept.
        CrashHandler.addUserParam(Map.of("coins", "300", "bad key!", "x"));
        CrashHandler.setUserTrackLog("first step");
        CrashHandler.leaveBreadcrumb("second step");

        CrashHandler.uploadCatchedException(new RuntimeException("with user values"));

        JSONObject report = TestSupport.awaitReport("catchedexception");
        JSONObject extra = report.getJSONObject("extraInfo");
        assertEquals("user-7", extra.getString("UserId"));
        assertEquals("checkout", extra.getString("Scene"));
        assertTrue(extra.getString("UserTag").contains("beta"));
        assertTrue(extra.getString("UserLog").indexOf("first step") < extra.getString("UserLog").indexOf("second step"));
        JSONObject params = report.getJSONObject("userParam");
        assertEquals("12", params.getString("level"));
        assertEquals("300", params.getString("coins"));
        assertFalse(params.has("bad key!"));
    }

    @Test
    public void javascriptErrorsTravelThroughTheBridge() throws Exception {
        WebView view = new WebView(app);
        view.loadUrl("https://page.example/index.html");
        WebView forced = new WebView(app);
        forced.loadUrl("https://page.example/other.html");

        WebView sameUrl = new WebView(app);
        sameUrl.loadUrl("https://page.example/index.html");

        // All three registrations are expected to succeed, including a second WebView on a URL
        // that is already monitored, and the three-argument call on forced.
        assertTrue(CrashHandler.setJavascriptMonitor(view, true));
        assertTrue(CrashHandler.setJavascriptMonitor(sameUrl, true));
        assertTrue(CrashHandler.setJavascriptMonitor(forced, false, true));

        // Registration is expected to turn off file access in the WebView's settings.
        assertFalse(view.getSettings().getAllowFileAccess());
        assertNotNull(shadowOf(forced).getJavascriptInterface("exceptionUploader"));
        assertNotNull(shadowOf(sameUrl).getJavascriptInterface("exceptionUploader"));
        // Each registered view gets the exceptionUploader interface; calling reportJSException on
        // view's copy feeds in a JSON error directly.
        H5JavaScriptInterface bridge = (H5JavaScriptInterface) shadowOf(view).getJavascriptInterface("exceptionUploader");
        bridge.reportJSException(new JSONObject().put("projectRoot", "/").put("context", "ctx")
                .put("url", "https://page.example/index.html").put("userAgent", "test")
                .put("language", "en").put("name", "TypeError").put("stacktrace", "at draw (app.js:3:7)")
                .put("file", "app.js").put("lineNumber", 3).put("columnNumber", 7).toString());

        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("js", report.getString("tag"));
        // crashinfo should start with the stacktrace, then a newline and bracketed field lines
        // such as [projectRoot] = /.
        assertTrue(report.getString("crashinfo").startsWith("at draw (app.js:3:7)\n[projectRoot] = /"));
    }

    @Test
    public void nativeCrashIsSentAndHandedToTheCallback() throws Exception {
        AtomicReference<String> crashText = new AtomicReference<>();
        // The callback is set on the strategy after init; the test expects the native handler to
        // read it when the crash comes in.
        strategy.setNdkCrashCallback(crashText::set);
        assertEquals("", NativeCrashHandler.initNative(app));

        // send is called directly with the crash text and the current thread id.
        NativeCrashHandler.send("signal 11 (SIGSEGV) at 0x0", android.os.Process.myTid());

        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("ndk", report.getString("tag"));
        // The report is tagged ndk, and both it and the callback text are expected to begin with
        // the text passed to send.
        assertTrue(report.getString("crashinfo").startsWith("signal 11 (SIGSEGV) at 0x0"));
        assertTrue(crashText.get().startsWith("signal 11 (SIGSEGV) at 0x0"));
    }
}
