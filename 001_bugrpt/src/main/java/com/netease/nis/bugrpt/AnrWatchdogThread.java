package com.netease.nis.bugrpt;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.bugrpt.util.Utils;

import java.io.File;

/**
 * watchdog only watches main thread.
 */
public final class AnrWatchdogThread extends Thread
{
    private static final int WATCH_INTERVAL_MS = 5000;
    private static final int MAX_WAIT_MS = 20000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int intervalMs;
    private boolean ignoreDebugger = false;
    volatile int tickCount = 0;
    private final Runnable tickRunnable = new TickRunnable(this);
    private static final String TRACE_FILE = "/data/anr/traces.txt";
    private AnrMonitor owner = null;
    private long origTraceTime = 0L;

    public AnrWatchdogThread(AnrMonitor owner)
    {
        this.owner = owner;
        intervalMs = WATCH_INTERVAL_MS;
        // Baseline modification time. A later, different value counts as a new trace.
        origTraceTime = getTraceFileTime();
    }

    /**
     * returns trace file last modified time.
     */
    private static long getTraceFileTime()
    {
        return new File(TRACE_FILE).lastModified();
    }

    /**
     * sets watch interval.
     */
    private AnrWatchdogThread setIntervalMs(int intervalMs)
    {
        this.intervalMs = intervalMs;
        return this;
    }

    private AnrWatchdogThread setIgnoreDebugger(boolean ignoreDebugger)
    {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    /**
     * Posts a tick to the main looper, then sleeps intervalMs. If the counter has not moved, the
     * main thread is taken as blocked. A connected debugger suppresses this unless ignoreDebugger
     * is set.
     */
    public final void run()
    {
        setName("|ANR-WatchThread|");

        while (!isInterrupted()) {
            int lastTick = tickCount;
            mainHandler.post(tickRunnable);
            Utils.sleepQuietly(intervalMs);
            if (tickCount != lastTick) continue;
            if ((!ignoreDebugger) && (Debug.isDebuggerConnected())) {
                continue;
            }

            // main thread is blocked; wait for the system to write a new trace file
            int checks = 0;
            // Checks 42 times (checks = 0..41) at 500 ms, about 21 s. A changed trace ends the thread,
            // so it catches at most one ANR; a stall without one goes on being watched.
            do {
                if (isTraceChanged()) {
                    if (owner != null)
                        owner.notifyTraceChanged(TRACE_FILE);
                    return;
                }
                Utils.sleepQuietly(500L);
            } while (checks++ <= 40);
        }
    }

    /**
     * returns trace file changed status.
     */
    private boolean isTraceChanged()
    {
        // lastModified is 0 for a missing or unreadable file. A 0 on either side never counts as a
        // change.
        long traceTime = getTraceFileTime();
        boolean changed = false;
        if ((traceTime != 0L) && (origTraceTime != 0L)) {
            if (traceTime != origTraceTime)
                changed = true;
        }

        return changed;
    }
}
