/*
 * Exercises CrashHandler setup and delivery. It checks that init installs the handler and posts
 * startup info with the package name and SDK version, and that agentInit records an engine
 * version. It checks that an uncaught exception goes to the user callback and the earlier handler,
 * that a crash cached while offline is resent after a set delay, and that a net client set after
 * init carries reports. setUp resets the singletons and records what the previous default handler
 * receives; tearDown restarts the collector, which one test stops.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.netease.nis.bugrpt.user.AbstractNetClient;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.HttpNetClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
     * Holds the throwable the earlier default handler receives, so a test can check it was passed
     * on unchanged.
     */
    private final AtomicReference<Throwable> previous = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.start();
    }

    @Test
    public void initInstallsHandlerAndPostsStartupInfo() throws Exception {
        CrashHandler.init(app);

        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        StandInServer.Report startup = StandInServer.await(
                r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000);
        assertNotNull(startup);
        assertEquals("bugreport.example", startup.host);
        JSONObject data = new JSONObject(startup.data);
        assertEquals(app.getPackageName(), data.getString("packagename"));
        // sdkversion is an object keyed by platform; its java entry holds the SDK's own version.
        assertEquals("4.3.12", data.getJSONObject("sdkversion").getString("java"));
    }

    @Test
    public void agentInitRecordsTheEngineVersion() throws Exception {
        // agentInit takes the app id, an engine version and a platform string. The NDK call after
        // it is expected to leave native crash monitoring off.
        CrashHandler.agentInit(app, "game-7", "2019.4", "u3d-mono");
        CrashHandler.agentEnableNdkCrashCollect(app);

        assertTrue(!CrashHandler.getInstance().getUserStrategy().isNdkCrashMonitored());
        StandInServer.Report startup = StandInServer.await(
                r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000);
        assertEquals("game-7", new JSONObject(startup.head).getString("appid"));
        // The engine version is expected under the u3d key of sdkversion.
        assertEquals("2019.4", new JSONObject(startup.data).getJSONObject("sdkversion").getString("u3d"));
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        UserStrategy strategy = new UserStrategy(app);
        AtomicReference<Throwable> callback = new AtomicReference<>();
        // The user callback and the previous default handler are both expected to receive the same
        // throwable.
        strategy.setUserUncaughtExceptionCallback((t, e) -> callback.set(e));
        CrashHandler.init(app, strategy);
        IllegalStateException crash = new IllegalStateException("boom");

        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);

        JSONObject report = TestSupport.awaitReport("exception");
        assertNotNull(report);
        assertEquals("java", report.getString("tag"));
        assertTrue(report.getString("crashinfo").contains("java.lang.IllegalStateException: boom"));
        assertSame(crash, callback.get());
        assertSame(crash, previous.get());
    }

    @Test
    public void cachedCrashIsResentByCacheHelperAfterTheDelay() throws Exception {
        UserStrategy strategy = new UserStrategy(app);
        strategy.setStartupMonitor(false);
        CrashHandler.init(app, strategy);
        // With the collector down the upload fails, and the crash is cached as one file in
        // files/crashlog.
        StandInServer.stop();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new RuntimeException("offline"));
        File dir = new File(app.getFilesDir(), "crashlog");
        assertEquals(1, dir.listFiles().length);
        StandInServer.start();

        // A reset and a fresh init model a restart; setDelayTime(1) keeps the wait before the
        // cached crash is resent short enough for the 15 s await.
        TestSupport.reset();
        strategy = new UserStrategy(app);
        strategy.setStartupMonitor(false);
        strategy.setDelayTime(1);
        CrashHandler.init(app, strategy);

        JSONObject resent = TestSupport.awaitReport("exception");
        assertNotNull(resent);
        assertTrue(resent.getString("crashinfo").contains("offline"));
        // The pause lets deletion follow the resend; the cache directory is then expected to be
        // empty.
        Thread.sleep(500);
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void netClientSetAfterInitCarriesTheNextReport() throws Exception {
        CrashHandler.init(app);
        List<String> urls = new ArrayList<>();
        // The client records each URL and then forwards to HttpNetClient, so reports still reach
        // the collector while the test sees which endpoint was used.
        CrashHandler.setNetClient(new AbstractNetClient() {
            @Override
            public Pair<Integer, String> send(String url, String data, int timeoutMillis) {
                urls.add(url);
                return new HttpNetClient().send(url, data, timeoutMillis);
            }
        });

        CrashHandler.uploadCatchedException(new RuntimeException("via the app's client"));

        assertNotNull(TestSupport.awaitReport("catchedexception"));
        // The caught exception is expected to have been posted to the crash-log endpoint through
        // this client.
        assertTrue(urls.contains("https://bugreport.example/uploadCrashLogInfo.do"));
    }
}
