package com.netease.nis.bugrpt;

import com.netease.nis.bugrpt.crash.anr.AnrMonitor;
import com.netease.nis.bugrpt.tool.CacheHelper;
import com.netease.nis.bugrpt.util.CrashLogManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

import stubs.StandInServer;

/** Puts the SDK's singletons back to a fresh process's state and reads collector reports. */
final class TestSupport {

    static void reset() throws Exception {
        setStatic(CrashHandler.class, "instance", null);
        setStatic(CrashHandler.class, "userStrategy", null);
        setStatic(CrashHandler.class, "netClient", null);
        setStatic(CrashHandler.class, "lastJsUrl", null);
        setStatic(CrashHandler.class, "anrMonitor", null);
        setStatic(CacheHelper.class, "INSTANCE", null);
        setStatic(CrashLogManager.class, "instance", null);
        AnrMonitor.running = false;
        StandInServer.start();
        StandInServer.clear();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The decoded data of the first crash report of that exception type, or null after 15 s. */
    static JSONObject awaitReport(String exceptionType) throws Exception {
        StandInServer.Report report = StandInServer.awaitCrash(exceptionType);
        return report == null ? null : new JSONObject(report.data);
    }
}
