/*
 * Holds one crash report: the stack text plus an optional platform tag, exception type, ANR
 * message, ANR trace and thread stacks. The setters are chainable and each returns the same
 * instance. The report builder reads the bean through its getters. When nothing was set, the
 * thread-stack getter captures stacks through ExtroInfo, and the syslog getter always reads
 * through ExtroInfo.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;

import com.netease.nis.bugrpt.tool.ExtroInfo;

import org.json.JSONArray;

/**
 * 设置崩溃详细信息
 * 
 */
public class CrashDetailBean {
    /**
     * Set only by the constructor and stored as passed, so it is null if the caller passes null.
     */
    private String _crashInfo = "";
    private String _platformTag = "";
    private String _exceptionType = "";
    private String _anrLogMsg = "";
    private JSONArray _anrTraceInfo = null;
    private JSONArray _allThreadStack = null;

    /**
     * 创建crashInfo实例
     * 
     * @param crashInfo
     *            崩溃堆栈信息
     */
    public CrashDetailBean(String crashInfo) {
        _crashInfo = crashInfo;
    }

    /**
     * A null tag is stored as the empty string, so getPlatformTag never returns null.
     */
    public CrashDetailBean setPlatformTag(String tag) {
        if (tag != null) {
            _platformTag = tag;
        } else {
            _platformTag = "";
        }
        return this;
    }

    public String getCrashInfo() {
        return _crashInfo;
    }

    public String getPlatformTag() {
        return _platformTag;
    }

    public String getExceptionType() {
        return _exceptionType;
    }

    /**
     * Same null-to-empty rule as the tag, so isUserLog and isCatchedException see "" rather than
     * null.
     */
    public CrashDetailBean setExceptionType(String type) {
        if (type != null) {
            _exceptionType = type;
        } else {
            _exceptionType = "";
        }
        return this;
    }

    public String getAnrMsg() {
        return _anrLogMsg;
    }

    /**
     * Unlike the tag and type setters, a null message is ignored and the earlier value (initially
     * empty) is kept.
     */
    public CrashDetailBean setAnrMsg(String msg) {
        if (msg != null) {
            _anrLogMsg = msg;
        }
        return this;
    }

    public JSONArray getAnrTraceInfo() {
        return _anrTraceInfo;
    }

    /**
     * A null argument is ignored, so once a trace is set it cannot be cleared, and getAnrTraceInfo
     * returns null until a non-null array is set.
     */
    public CrashDetailBean setAnrTraceInfo(JSONArray traceInfo) {
        if (traceInfo != null) {
            _anrTraceInfo = traceInfo;
        }
        return this;
    }

    /**
     * Returns the stored stacks if any were set; otherwise it captures them through ExtroInfo at
     * call time, so they reflect the threads alive when the report is built.
     */
    public JSONArray getAllThreadStack() {
        if (_allThreadStack != null) {
            return _allThreadStack;
        }
        return ExtroInfo.getAllThreadStack();
    }

    public CrashDetailBean setAllThreadStack(JSONArray threadStack) {
        if (threadStack != null) {
            _allThreadStack = threadStack;
        }
        return this;
    }

    /**
     * Uses none of the bean's fields; the log is read fresh on every call.
     */
    public String getSysLog(Context ctx) {
        return ExtroInfo.getSyslog(ctx, null);
    }

    /**
     * Matches "userlog" exactly and case-sensitively; any other type, including the empty default,
     * gives false.
     */
    public boolean isUserLog() {
        if (_exceptionType != null && _exceptionType.equals("userlog")) {
            return true;
        }
        return false;
    }

    public boolean isCatchedException() {
        if (_exceptionType != null && _exceptionType.equals("catchedexception")) {
            return true;
        }
        return false;
    }
}
