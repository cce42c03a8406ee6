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

    private void set(long time, long pid, String reason, JSONArray threads)
    {
        this.time = time;
        this.pid = pid;
        this.reason = reason;
        this.threads = threads;
    }
}
