/*
 * Tests two paths through CrashHandler. A trace file that names this process, read by AnrMonitor
 * while the shadowed ActivityManager lists the process as not responding, must yield an "anr"
 * report. CrashCounter's per-day counts in SharedPreferences must refuse reports once today's
 * limits are reached, and must let them through again after the stored date changes. Each test
 * starts from TestSupport.reset and an init with startup monitoring off, so the collector sees
 * only the reports under test.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Process;

import com.netease.nis.bugrpt.crash.anr.AnrMonitor;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.CrashCounter;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
        /**
         * Robolectric calls this in place of the real method. It gives the SDK a NOT_RESPONDING
         * entry whose pid matches this process and whose longMsg carries the reason line the ANR
         * test checks.
         */
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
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
        UserStrategy strategy = new UserStrategy(app);
        // With startup monitoring off, the startup post stays out of StandInServer's list, which
        // the limit test counts.
        strategy.setStartupMonitor(false);
        CrashHandler.init(app, strategy);
    }

    @Test
    public void traceOfThisProcessGivesAnAnrReport() throws Exception {
        // The dump header carries the current time in yyyy-MM-dd HH:mm:ss form.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        File trace = new File(app.getCacheDir(), "traces.txt");
        // Writes one dump for this pid with two thread blocks. AnrTrace must list them in file
        // order: the first named "main", the second with tid 12.
        Files.writeString(trace.toPath(), "\n----- pid " + Process.myPid() + " at " + stamp + " -----\n"
                + "Cmd line: com.example.app\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.example.Slow.run(Slow.java:10)\n\n"
                + "\"worker\" daemon prio=5 tid=12 Waiting\n  at java.lang.Object.wait(Native Method)\n\n"
                + "----- end " + Process.myPid() + " -----\n");
        AnrMonitor monitor = new AnrMonitor(app);
        monitor.startMonitor();

        // The path reaches handleTraceFile through the monitor's handler thread, so the result
        // arrives asynchronously and is awaited below.
        monitor.postTraceFile(trace.getPath());

        JSONObject report = TestSupport.awaitReport("anr");
        assertNotNull(report);
        // crashinfo opens with the reason taken from longMsg, a colon and shortMsg: "Input
        // dispatching timed out" + ":" + "ANR".
        assertTrue(report.getString("crashinfo").startsWith("Input dispatching timed out:ANR\n"));
        JSONObject extend = report.getJSONObject("crashinfoExtends");
        assertTrue(extend.getString("AnrMessage").contains("Reason: Input dispatching timed out"));
        assertEquals("main", extend.getJSONArray("AnrTrace").getJSONObject(0).getString("name"));
        assertEquals(12, extend.getJSONArray("AnrTrace").getJSONObject(1).getInt("id"));
    }

    @Test
    public void dailyLimitStopsReportsUntilANewDay() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(CrashCounter.prefsName, 0);
        // Storing today's date makes the preset counts count for today: 200 crash reports, so the
        // bridge report is refused, and 99 caught ones, so exactly one more caught report is
        // allowed.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        prefs.edit().putString(CrashCounter.keyDate, today).putInt(CrashCounter.keyCrashTimes, 200)
                .putInt(CrashCounter.keyCatchedTimes, 99).commit();

        // Refused by the daily limit. The check for a single report below confirms it never
        // reached the collector.
        CrashHandler.sendReportsBridge("over the limit", "u3d&1");
        CrashHandler.uploadCatchedException(new RuntimeException("last caught one today"));

        assertNotNull(TestSupport.awaitReport("catchedexception"));
        Thread.sleep(500);
        // The one accepted caught report raised the count from 99 to 100, so the next caught
        // report must be refused.
        assertEquals(100, prefs.getInt(CrashCounter.keyCatchedTimes, 0));
        CrashHandler.uploadCatchedException(new RuntimeException("one too many"));
        Thread.sleep(1500);
        // Only the 100th caught report arrived; the refused bridge report and the 101st caught
        // report left nothing behind.
        assertEquals(1, StandInServer.reports().size());

        // A past date makes the next check see a new day, which resets the counts: the bridge
        // report goes through and the crash count restarts at 1.
        prefs.edit().putString(CrashCounter.keyDate, "2000-01-01").commit();
        CrashHandler.sendReportsBridge("a new day", "u3d&1");
        JSONObject report = TestSupport.awaitReport("exception");
        assertEquals("a new day", report.getString("crashinfo"));
        Thread.sleep(500);
        assertEquals(1, prefs.getInt(CrashCounter.keyCrashTimes, 0));
    }
}
