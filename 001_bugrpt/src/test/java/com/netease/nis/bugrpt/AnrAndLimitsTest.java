/*
 * Checks two reporting rules under Robolectric. A trace file handed to the ANR monitor should
 * become one "anr" report, and a second trace within ten seconds should be dropped. A daily count
 * in shared preferences should block crash reports while caught exceptions still go through. A
 * shadow ActivityManager makes this process look not responding. setUp resets the SDK singletons,
 * runs init, waits for the startup upload and clears the collector, so each test counts only its
 * own reports.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrAndLimitsTest.NotRespondingActivityManager.class)
public class AnrAndLimitsTest {

    /** The system's list of processes in error state: this process, not responding. */
    @Implements(ActivityManager.class)
    public static class NotRespondingActivityManager extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Builds one NOT_RESPONDING entry for this pid; the asserts below expect the Reason
            // line of longMsg to appear in the report's AnrMessage.
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            info.pid = Process.myPid();
            info.shortMsg = "ANR";
            info.longMsg = "ANR in app\nReason: Input dispatching timed out (waiting)\nLoad: 1.0";
            return Collections.singletonList(info);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        CrashHandler.init(app);
        // init uploads startup info. Waiting up to 15 s for that upload and then clearing keeps it
        // out of the counts in each test.
        assertNotNull(StandInServer.await(r -> r.path.equals("/client/api/uploadStartUpInfo.do"), 15000));
        StandInServer.clear();
    }

    /**
     * Writes a minimal trace in the cache dir: a header with this pid and a time, one blocked
     * "main" thread, and an end line.
     */
    private String trace(long time) throws Exception {
        // The stamp has second precision, so now and now + 5000 give headers 5 s apart. The file
        // name carries the raw time, so each call gets its own file.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
        File trace = new File(app.getCacheDir(), "traces-" + time + ".txt");
        Files.writeString(trace.toPath(), "----- pid " + Process.myPid() + " at " + stamp + " -----\n"
                + "Cmd line: com.example.app\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.example.Slow.run(Slow.java:10)\n\n"
                + "----- end " + Process.myPid() + " -----\n");
        return trace.getPath();
    }

    @Test
    public void traceGivesAnAnrReportAndOneWithinTenSecondsIsDropped() throws Exception {
        // anrMonitor is private, so it is read by reflection; here it is an instance field, read
        // from the CrashHandler instance.
        Field field = CrashHandler.class.getDeclaredField("anrMonitor");
        field.setAccessible(true);
        AnrMonitor monitor = (AnrMonitor) field.get(CrashHandler.getInstance());
        long now = System.currentTimeMillis();

        // Calling notifyTraceChanged directly takes the same entry point that the watchdog thread
        // and the file observer use, without waiting for a real trace.
        monitor.notifyTraceChanged(trace(now));

        JSONObject report = TestSupport.awaitReport("anr");
        assertNotNull(report);
        assertTrue(report.getString("crashinfo").startsWith("Input dispatching timed out:ANR\n"));
        JSONObject extend = report.getJSONObject("crashinfoExtends");
        assertTrue(extend.getString("AnrMessage").contains("Reason: Input dispatching timed out"));
        // AnrTrace holds the threads parsed from the trace; the first one is the blocked "main"
        // thread written by trace().
        JSONArray threads = extend.getJSONArray("AnrTrace");
        assertEquals("main", threads.getJSONObject(0).getString("name"));
        // A trace stamped 5 s later is inside the ten-second window. After 1.5 s the collector
        // should still hold only the first report.
        monitor.notifyTraceChanged(trace(now + 5000));
        Thread.sleep(1500);
        assertEquals(1, StandInServer.reports().size());
    }

    @Test
    public void dailyLimitCountsCrashesOnly() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("CrashTimes", 0);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // Stores today's date (yyyy-MM-dd, CHINA locale) with a count of 1000, so today's crash
        // allowance is already used up.
        prefs.edit().putString("date", today).putInt("crashTimes", 1000).commit();

        // At 1000 the bridged crash is expected to be dropped, while the caught exception on the
        // next line is still sent.
        CrashHandler.sendReportsBridge("over the limit", "u3d&1");
        CrashHandler.uploadCatchedException(new RuntimeException("caught ones still go"));

        assertNotNull(TestSupport.awaitReport("catchedexception"));
        Thread.sleep(1000);
        // One report in all, and a count still at 1000, show that the dropped crash was neither
        // sent nor counted.
        assertEquals(1, StandInServer.reports().size());
        assertEquals(1000, prefs.getInt("crashTimes", 0));
        // At 999 one more crash fits: it is sent, and the count is expected to become 1000.
        prefs.edit().putInt("crashTimes", 999).commit();
        CrashHandler.sendReportsBridge("the last one today", "u3d&1");
        assertNotNull(TestSupport.awaitReport("exception"));
        Thread.sleep(500);
        assertEquals(1000, prefs.getInt("crashTimes", 0));
    }
}
