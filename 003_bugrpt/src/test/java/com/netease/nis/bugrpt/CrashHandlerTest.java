/*
 * Tests CrashHandler's lifecycle against StandInServer. init installs the handler as the default
 * uncaught handler and posts startup info. An uncaught exception is uploaded and then passed to
 * the user callback and to the previous handler. A report made while the collector is down is
 * cached under files/crashlog and resent at the next init. Uploads before init are refused. setUp
 * installs a recording default handler before any init, so the test can check that the exception
 * is handed on.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nis.bugrpt.user.UserStrategy;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final AtomicReference<Throwable> previous = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Becomes the previous handler; the test expects init to keep it and call it after
        // reporting.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
    }

    @After
    public void tearDown() throws Exception {
        // Restarts the server in case a test stopped it, so later tests find it running.
        StandInServer.start();
    }

    @Test
    public void initInstallsHandlerAndPostsStartupInfo() throws Exception {
        CrashHandler.init(app);

        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // Waits up to 15 seconds for the startup post. Its head must carry the package name as
        // appid, and its data must be JSON.
        StandInServer.Report startup = StandInServer.await(
                r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000);
        assertNotNull(startup);
        assertEquals("crash.example", startup.host);
        assertTrue(startup.head.contains("\"appid\":\"" + app.getPackageName() + "\""));
        // Throws JSONException, and so fails the test, if the data is not valid JSON.
        new JSONObject(startup.data);
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        UserStrategy strategy = new UserStrategy(app);
        AtomicReference<Throwable> callback = new AtomicReference<>();
        strategy.setUserUncaughtExceptionCallback((t, e) -> callback.set(e));
        CrashHandler.init(app, strategy);
        IllegalStateException crash = new IllegalStateException("boom");

        // Called directly instead of killing a thread, so the test thread survives to check the
        // report, the user callback and the previous handler.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);

        JSONObject report = TestSupport.awaitReport("exception");
        assertNotNull(report);
        assertEquals("java", report.getString("tag"));
        assertTrue(report.getString("crashinfo").contains("java.lang.IllegalStateException: boom"));
        // The stack text includes this test method's frame, so the calling thread's trace is what
        // gets sent.
        assertTrue(report.getString("crashinfo").contains("uncaughtExceptionIsReportedThenHandedOn"));
        assertSame(crash, callback.get());
        assertSame(crash, previous.get());
    }

    @Test
    public void crashWithCollectorDownIsCachedAndResentAtNextInit() throws Exception {
        UserStrategy strategy = new UserStrategy(app);
        strategy.setStartupMonitor(false);
        CrashHandler.init(app, strategy);
        // With the server stopped the upload fails, and a failed upload is what puts the report in
        // the crashlog cache.
        StandInServer.stop();

        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new RuntimeException("offline"));

        File[] cached = new File(app.getFilesDir(), "crashlog").listFiles();
        // One failed report leaves exactly one cached file.
        assertEquals(1, cached.length);
        StandInServer.start();
        // reset clears the singletons as a new process would, while the cached file stays on disk.
        TestSupport.reset();
        strategy = new UserStrategy(app);
        strategy.setStartupMonitor(false);
        // A short delay time lets the cached report be resent within the await window.
        strategy.setDelayTime(1);
        CrashHandler.init(app, strategy);

        JSONObject resent = TestSupport.awaitReport("exception");
        assertNotNull(resent);
        assertTrue(resent.getString("crashinfo").contains("offline"));
        Thread.sleep(500);
        // After a successful resend the cached file is deleted, leaving the crashlog directory
        // empty.
        assertEquals(0, cached[0].getParentFile().listFiles().length);
    }

    @Test
    public void uploadsBeforeInitAreRefused() throws Exception {
        // Before init there is no net client, so the bridge upload returns false.
        assertEquals(false, CrashHandler.sendReportsBridge("stack", "u3d&1.0"));
        assertNull(CrashHandler.getNetClient());
    }
}
