/*
 * Runs a host app's setup against the SDK under Robolectric. It builds a UserStrategy with app and
 * user ids, runs init with it, and turns on UI-thread ANR monitoring. It then reports a caught
 * IOException and lets a worker thread die from an uncaught exception. After a pause it prints
 * what the collector received.
 */
package example;

import android.app.Application;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.UserStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The host app's part for SDK 4.3.12: init with a strategy and user id, ANR watch, then a crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();

        UserStrategy strategy = new UserStrategy(app);
        strategy.setAppId("example-app");
        strategy.setUserId("user-1");
        CrashHandler.init(app, strategy);
        CrashHandler.setMonitorUIThreadANR(true);
        CrashHandler.uploadCatchedException(new java.io.IOException("sync failed"));
        // The worker's exception goes to the default uncaught handler that init installed; join
        // makes sure the worker has finished before the pause.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        }, "worker");
        worker.start();
        worker.join();

        // Nothing here waits for the uploads, so 8 s gives them time to reach the collector before
        // its list is printed.
        Thread.sleep(8000);
        for (StandInServer.Report report : StandInServer.reports()) {
            System.out.println("collector received " + report.summary());
        }
    }
}
