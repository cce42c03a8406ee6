/*
 * Runs a host app's calls against the SDK under Robolectric. It starts the collector, runs u3dInit
 * with an app id, records a breadcrumb and a named user log, sends a bridged script error, and
 * then prints every report the collector received.
 */
package example;

import android.app.Application;

import com.netease.nis.bugrpt.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The host app's part for SDK 3.6.16: a game engine's init, a user log and a script error. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();

        CrashHandler.u3dInit(app, "example-game");
        CrashHandler.leaveBreadcrumb("level 3 loaded");
        CrashHandler.uploadUserDefineLog("save", "save failed: disk full");
        CrashHandler.sendReportsBridge("NullReferenceException at Player.Update()", "u3d&2019.4");

        // Nothing here waits for the uploads, so this fixed 8 s pause gives them time to reach the
        // collector before its list is printed.
        Thread.sleep(8000);
        for (StandInServer.Report report : StandInServer.reports()) {
            System.out.println("collector received " + report.summary());
        }
    }
}
