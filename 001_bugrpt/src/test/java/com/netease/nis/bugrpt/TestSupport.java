package com.netease.nis.bugrpt;

import java.lang.reflect.Field;

import org.json.JSONObject;

import stubs.StandInServer;

/** Puts the SDK's singletons back to a fresh process's state and reads collector reports. */
final class TestSupport {

    static void reset() throws Exception {
        setStatic(CrashHandler.class, "instance", null);
        setStatic(CrashHandler.class, "strategy", null);
        setStatic(CrashHandler.class, "lastJsUrl", null);
        setStatic(CrashLogManager.class, "instance", null);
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
