/*
 * Holds the text of one crash or error report, along with its tag, exception type, ANR message,
 * ANR trace and thread dump. The setters chain because each returns the same object. On null, the
 * tag and exception type setters reset to an empty string, while the ANR and thread-info setters
 * keep the earlier value.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;

import com.netease.nis.bugrpt.util.LogCollector;

import org.json.JSONArray;

public final class CrashReportData {
    private String crashInfo = "";
    private String tag = "";
    private String exceptionType = "";
    private String anrMessage = "";
    private JSONArray anrTrace = null;
    private JSONArray threadInfo = null;

    public CrashReportData(String crashInfo) {
        this.crashInfo = crashInfo;
    }

    public final CrashReportData setTag(String tag) {
        if (tag != null) {
            this.tag = tag;
        } else {
            this.tag = "";
        }

        return this;
    }

    public final String getCrashInfo() {
        return this.crashInfo;
    }

    public final String getTag() {
        return this.tag;
    }

    public final String getExceptionType() {
        return this.exceptionType;
    }

    public final CrashReportData setExceptionType(String type) {
        if (type != null) {
            exceptionType = type;
        } else {
            exceptionType = "";
        }

        return this;
    }

    public final String getAnrMessage() {
        return this.anrMessage;
    }

    public final CrashReportData setAnrMessage(String message) {
        if (message != null) {
            this.anrMessage = message;
        }

        return this;
    }

    public final JSONArray getAnrTrace() {
        return this.anrTrace;
    }

    /**
     * A null trace keeps the previous trace instead of clearing it, unlike setTag.
     */
    public final CrashReportData setAnrTrace(JSONArray trace) {
        if (trace != null) {
            this.anrTrace = trace;
        }

        return this;
    }

    public final JSONArray getThreadInfo() {
        // With no thread info set, each call builds a new dump from
        // LogCollector.getAllThreadStacks(), so the stacks show the moment of this call, not of
        // the crash.
        return this.threadInfo != null?this.threadInfo: LogCollector.getAllThreadStacks();
    }

    public final CrashReportData setThreadInfo(JSONArray info) {
        if (info != null) {
            this.threadInfo = info;
        }

        return this;
    }

    private static String readSyslog(Context context) {
        return LogCollector.getLogcat(context);
    }

    /**
     * The exception type is compared exactly and with case: "UserLog" does not count as a user
     * log.
     */
    public final boolean isUserLog() {
        return this.exceptionType != null && this.exceptionType.equals("userlog");
    }

    public final boolean isCatchedException() {
        return this.exceptionType != null && this.exceptionType.equals("catchedexception");
    }
}
