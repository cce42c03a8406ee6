/*
 * Checks that each public reporting call reaches the collector with the expected exception type
 * and content. It covers caught exceptions, named user logs, track records, bridged reports, user
 * values attached to the next report, and JavaScript errors from a WebView. setUp resets the SDK,
 * runs init, waits for the startup upload and clears the collector, so reports().size() counts
 * only what a test sends.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.netease.nis.bugrpt.crash.JS.H5JavaScriptInterface;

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

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        CrashHandler.init(app);
        assertNotNull(StandInServer.await(r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000));
        StandInServer.clear();
    }

    @Test
    public void caughtExceptionArrives() throws Exception {
        CrashHandler.uploadCatchedException(new IllegalArgumentException("caught"));

        JSONObject report = TestSupport.awaitReport("catchedexception");
        assertTrue(report.getString("crashinfo").contains("java.lang.IllegalArgumentException: caught"));
    }

    @Test
    public void userDefineLogRefusesLongNames() throws Exception {
        // A 51-character name is expected to be refused outright, so the login log sent next is
        // the only report.
        CrashHandler.uploadUserDefineLog("n".repeat(51), "long name");
        CrashHandler.uploadUserDefineLog("login", "stack of login");

        JSONObject report = TestSupport.awaitReport("userlog");
        // A user log's crashinfo begins with name=, the name and a newline.
        assertTrue(report.getString("crashinfo").startsWith("name=login\n"));
        // The 1 s pause gives time for a wrongly accepted first log to arrive before the count is
        // checked.
        Thread.sleep(1000);
        assertEquals(1, StandInServer.reports().size());
    }

    @Test
    public void trackRecordArrives() throws Exception {
        CrashHandler.uploadTrackRecord("opened settings");

        JSONObject report = TestSupport.awaitReport("userlog");
        assertTrue(report.getString("crashinfo").contains("Track record:opened settings"));
    }

    @Test
    public void bridgeReportTakesTagBeforeAmpersand() throws Exception {
        // The tag is the text before '&', so "u3d&2.1" should give tag u3d, and the message should
        // be sent as crashinfo unchanged.
        assertTrue(CrashHandler.sendReportsBridge("Error: at Game.update", "u3d&2.1"));

        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("u3d", report.getString("tag"));
        assertEquals("Error: at Game.update", report.getString("crashinfo"));
    }

    @Test
    public void userValuesTravelInTheNextReport() throws Exception {
        // These values are set before any report and are expected in the next one. The track log
        // and the breadcrumb both go into UserLog, in call order.
        CrashHandler.setUserScene("checkout");
        CrashHandler.setUserTag("beta");
        CrashHandler.addUserParam("level", "12");
        CrashHandler.setUserTrackLog("first step");
        CrashHandler.leaveBreadcrumb("second step");

        CrashHandler.uploadCatchedException(new RuntimeException("with user values"));

        JSONObject report = TestSupport.awaitReport("catchedexception");
        JSONObject extra = report.getJSONObject("extraInfo");
        assertEquals("checkout", extra.getString("Scene"));
        assertTrue(extra.getString("UserTag").contains("beta"));
        assertTrue(extra.getString("UserLog").indexOf("first step") < extra.getString("UserLog").indexOf("second step"));
        assertEquals("12", report.getJSONObject("userParam").getString("level"));
    }

    @Test
    public void javascriptErrorsTravelThroughTheBridge() throws Exception {
        WebView view = new WebView(app);
        // A page is loaded first; at the end, a fresh WebView with nothing loaded is expected to
        // be refused.
        view.loadUrl("https://page.example/index.html");

        assertTrue(CrashHandler.setJavascriptMonitor(view, true));

        // The bridge is registered as exceptionUploader. Calling reportJSException directly feeds
        // it the JSON error that page script would pass.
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
        assertFalse(CrashHandler.setJavascriptMonitor(new WebView(app), true));
    }
}
