/*
 * Checks that UI-thread ANR monitoring, once switched on, turns a trace file into an "anr" report
 * and releases its handler when switched off. Also checks that daily limits in shared preferences
 * count caught and unhandled exceptions separately. A shadow ActivityManager reports this process
 * as not responding. setUp resets the SDK and runs init with startup monitoring off, so no startup
 * upload enters the report counts.
 */
package com.netease.nis.bugrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Process;

import com.netease.nis.bugrpt.crash.anr.AnrMonitor;
import com.netease.nis.bugrpt.tool.SharedPrefUtil;
import com.netease.nis.bugrpt.user.UserStrategy;

import java.io.File;
import java.lang.reflect.Field;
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
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Builds one NOT_RESPONDING entry for this pid, carrying the reason text the report is
            // expected to draw on.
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
        strategy.setStartupMonitor(false);
        CrashHandler.init(app, strategy);
    }

    @Test
    public void uiThreadMonitoringReportsATraceAndStops() throws Exception {
        Field field = CrashHandler.class.getDeclaredField("anrMonitor");
        field.setAccessible(true);
        // anrMonitor is a private static field here, so it is read by reflection with a null
        // target.
        AnrMonitor monitor = (AnrMonitor) field.get(null);
        // The trace header carries this pid and the current time to the second, and the file is
        // written before monitoring starts.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        File trace = new File(app.getCacheDir(), "traces.txt");
        Files.writeString(trace.toPath(), "----- pid " + Process.myPid() + " at " + stamp + " -----\n"
                + "Cmd line: com.example.app\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.example.Slow.run(Slow.java:10)\n\n"
                + "----- end " + Process.myPid() + " -----\n");

        // Switching monitoring on sets the static running flag. The trace is then passed straight
        // to onTraceFile instead of waiting for the system to write one.
        CrashHandler.setMonitorUIThreadANR(true);

        assertTrue(AnrMonitor.running);
        monitor.onTraceFile(trace.getPath());
        JSONObject report = TestSupport.awaitReport("anr");
        assertNotNull(report);
        assertTrue(report.getString("crashinfo").startsWith("Input dispatching timed out:ANR\n"));
        JSONObject extend = report.getJSONObject("crashinfoExtends");
        assertEquals("main", extend.getJSONArray("AnrTrace").getJSONObject(0).getString("name"));
        // Switching off is expected to clear running and drop the monitor's handler, leaving it
        // null.
        CrashHandler.setMonitorUIThreadANR(false);
        assertFalse(AnrMonitor.running);
        assertNull(monitor.handler);
    }

    @Test
    public void dailyLimitCapsCaughtExceptionsAtAHundred() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(SharedPrefUtil.SHARED_PREFERENCE_NAME, 0);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // Sets today's date with the caught count at its cap of 100 and the unhandled count at
        // 999, so one more crash still fits.
        prefs.edit().putString(SharedPrefUtil.SHARED_DATE, today)
                .putInt(SharedPrefUtil.SHARED_CATCHED_EXCEPTION_LIMIT, 100)
                .putInt(SharedPrefUtil.SHARED_UNHANDLED_EXCEPTION_LIMIT, 999).commit();

        // The caught exception should be dropped. The bridged crash should be the only report and
        // should bring the unhandled count to 1000.
        CrashHandler.uploadCatchedException(new RuntimeException("over the limit"));
        CrashHandler.sendReportsBridge("the last crash today", "lua&1");

        assertNotNull(TestSupport.awaitReport("exception"));
        Thread.sleep(1000);
        assertEquals(1, StandInServer.reports().size());
        assertEquals(1000, prefs.getInt(SharedPrefUtil.SHARED_UNHANDLED_EXCEPTION_LIMIT, 0));
        // At 1000 this crash is expected to be refused; the 1.5 s pause shows that no second
        // report arrives.
        CrashHandler.sendReportsBridge("one too many", "lua&1");
        Thread.sleep(1500);
        assertEquals(1, StandInServer.reports().size());
    }
}
