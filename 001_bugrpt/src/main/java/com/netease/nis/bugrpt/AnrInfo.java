package com.netease.nis.bugrpt;

import org.json.JSONArray;

/**
 * Anr Info data class.
 *
 */
public final class AnrInfo
{
    /**
     * anr time.
     */
    public long time;

    /**
     * anr pid
     */
    public long pid;

    /**
     * anr threads.
     */
    JSONArray threads;

    /**
     * command line of the anr process.
     */
    public String reason;

    final AnrMonitor owner;

    /**
     * Defaults stand until a parse succeeds. A time of 0 makes handleTraceFile use the current
     * time, and threads starts empty rather than null.
     */
    public AnrInfo(AnrMonitor anrMonitor)
    {
        owner = anrMonitor;
        time = 0;
        pid = 0;
        reason = "";
        threads = new JSONArray();
    }

    private void set(long paramLong1, long paramLong2, String paramString, JSONArray paramJSONArray)
    {
        time = paramLong1;
        pid = paramLong2;
        reason = paramString;
        threads = paramJSONArray;
    }
}
