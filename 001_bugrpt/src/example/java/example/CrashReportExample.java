package example;

import android.app.Application;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.UserStrategy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The host app's part for SDK 3.6.16: init with a strategy, a user log, a breadcrumb, a crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();

        UserStrategy strategy = new UserStrategy(app);
        strategy.setAppId("example-app");
        CrashHandler.init(app, strategy);
        CrashHandler.leaveBreadcrumb("opened the main screen");
        CrashHandler.uploadUserDefineLog("login", "login failed: timeout");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        }, "worker");
        worker.start();
        worker.join();

        Thread.sleep(8000);
        for (StandInServer.Report report : StandInServer.reports()) {
            System.out.println("collector received " + report.host + report.path);
            if (report.path.equals("/uploadCrashLogInfo.do")) {
                JSONObject data = new JSONObject(report.data);
                System.out.println("  " + data.getString("exceptiontype") + ": "
                        + data.getString("crashinfo").split("\n")[0]
                        + " | UserLog: " + data.getJSONObject("extraInfo").getString("UserLog").trim());
            }
        }
    }
}
