/*
 * Stand-in for the maker's base Java crash handler (com.netease.nis.basesdk.crash), which is not
 * served: installs itself as the default handler, asks the subclass whether to skip an uncaught
 * exception, builds the report with it, keeps it as a file in the crash directory, then hands the
 * exception on to the previous handler.
 */
package com.netease.nis.basesdk.crash;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseJavaCrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previous;
    private File crashDir;

    /** true: not this SDK's exception, no report. */
    public abstract boolean interceptHandleException(Throwable throwable);

    /** The report's "head" and "data" for the stack trace text. */
    public abstract Map<String, String> buildCrashInfo(String crashInfo);

    /** The start report's "head" and "data", or null for none. */
    public abstract Map<String, String> buildStartInfo();

    public void initialize(String crashDir) {
        this.crashDir = new File(crashDir);
        this.crashDir.mkdirs();
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        keep("start", buildStartInfo());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (!interceptHandleException(throwable)) {
                keep("crash", buildCrashInfo(Log.getStackTraceString(throwable)));
            }
        } catch (Exception e) {
            Log.e("basesdk", "crash report failed", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    /** Writes the report as JSON {"head":…, "data":…} to crashDir/<kind>-<millis>.json. */
    private void keep(String kind, Map<String, String> report) {
        if (report == null) {
            return;
        }
        try {
            Files.write(new File(crashDir, kind + "-" + System.currentTimeMillis() + ".json").toPath(),
                    new JSONObject(report).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("basesdk", "cannot keep the " + kind + " report", e);
        }
    }
}
