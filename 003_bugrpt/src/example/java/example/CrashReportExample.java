/*
 * Shows the host app's calls in order: start StandInServer so reports have a receiver, init the
 * handler with the Application, report one caught exception, let a worker thread die uncaught,
 * then wait and print every report the collector received.
 */
package example;

import android.app.Application;

import com.netease.nis.bugrpt.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The host app's part: init in Application.onCreate, report a caught exception, then crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();

        CrashHandler.init(app);
        try {
            Integer.parseInt("not a number");
        } catch (NumberFormatException e) {
            CrashHandler.uploadCatchedException(e);
        }
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        }, "worker");
        worker.start();
        worker.join();

        // Uploads finish off the calling thread, so this fixed wait gives both reports time to
        // arrive before the list is read.
        Thread.sleep(8000);
        for (StandInServer.Report report : StandInServer.reports()) {
            System.out.println("collector received " + report.summary());
        }
    }
}
