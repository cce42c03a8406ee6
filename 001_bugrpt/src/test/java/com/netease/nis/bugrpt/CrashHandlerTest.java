/*
 * Exercises CrashHandler setup and the uncaught-exception path. It checks that u3dInit installs
 * the handler and posts startup info, that the app id comes from manifest meta-data but a strategy
 * value overrides it, and that an uncaught exception is reported and then handed to the earlier
 * handler. It also checks that a crash cached while offline is resent. setUp resets the singletons
 * and installs a recording default handler; tearDown restarts the collector, which one test stops.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.netease.nis.bugrpt.user.UserStrategy;

import java.io.File;
import java.nio.file.Files;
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

    /**
     * Holds the throwable the earlier default handler receives, so a test can check that
     * CrashHandler passed on the same object.
     */
    private final AtomicReference<Throwable> previous = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Installed before any init, so this is the default handler in place when CrashHandler
        // takes over.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.start();
    }

    @Test
    public void u3dInitInstallsHandlerAndPostsStartupInfo() throws Exception {
        CrashHandler.u3dInit(app, "game-42");

        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        StandInServer.Report startup = StandInServer.await(
                r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000);
        assertNotNull(startup);
        assertEquals("reports.example", startup.host);
        // The app id travels in the head JSON and the package name in the data JSON of the startup
        // upload.
        assertEquals("game-42", new JSONObject(startup.head).getString("appid"));
        assertEquals(app.getPackageName(), new JSONObject(startup.data).getString("packagename"));
    }

    @Test
    public void appIdFallsBackToManifestMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("BUGRPT_APPID", "from-manifest");
        // Robolectric's mutable package info lets the test put BUGRPT_APPID into the app's
        // meta-data before init reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        CrashHandler.init(app);

        assertEquals("from-manifest", CrashHandler.getInstance().getAppID());
        // An app id set on the user strategy after init is expected to take precedence over the
        // manifest value.
        CrashHandler.getInstance().getUserStrategy().setAppId("from-strategy");
        assertEquals("from-strategy", CrashHandler.getInstance().getAppID());
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        CrashHandler.init(app, new UserStrategy(app));
        IllegalStateException crash = new IllegalStateException("boom");

        // Called directly on the test thread rather than by throwing, so the test keeps running
        // and can await the report.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);

        StandInServer.Report sent = StandInServer.awaitCrash("exception");
        assertNotNull(sent);
        // sdkversion is checked as a form field, apart from the JSON data, and should carry
        // bugrpt3.6.16.
        assertTrue(sent.form.get("sdkversion").contains("bugrpt3.6.16"));
        JSONObject report = new JSONObject(sent.data);
        assertEquals("java", report.getString("tag"));
        assertTrue(report.getString("crashinfo").contains("java.lang.IllegalStateException: boom"));
        assertSame(crash, previous.get());
    }

    @Test
    public void cachedCrashIsResentAndOversizedLogDeleted() throws Exception {
        CrashHandler.init(app);
        // With the collector stopped the upload fails, and exactly one cached file is expected
        // under files/crashlog.
        StandInServer.stop();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new RuntimeException("offline"));
        File dir = new File(app.getFilesDir(), "crashlog");
        assertEquals(1, dir.listFiles().length);
        File oversized = new File(dir, "log0");
        // log0 is filled with 300 KiB of text. Because the offline crash is still resent later, it
        // lives in another file; log0 is expected to be deleted unsent.
        Files.writeString(oversized.toPath(), "x".repeat(300 * 1024));
        StandInServer.start();

        // A reset and a second init model an app restart; delayMs of 500 shortens the wait before
        // CrashLogManager resends cached logs.
        TestSupport.reset();
        CrashLogManager.getInstance().delayMs = 500;
        CrashHandler.init(app);

        JSONObject resent = TestSupport.awaitReport("exception");
        assertNotNull(resent);
        assertTrue(resent.getString("crashinfo").contains("offline"));
        Thread.sleep(500);
        // Both files are expected to be gone, and only one crash-log upload should have reached
        // the collector.
        assertEquals(0, dir.listFiles().length);
        assertEquals(1, StandInServer.reports().stream().filter(r -> r.path.equals("/uploadCrashLogInfo.do")).count());
    }
}
