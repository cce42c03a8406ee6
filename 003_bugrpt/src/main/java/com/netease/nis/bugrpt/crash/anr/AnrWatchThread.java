package com.netease.nis.bugrpt.crash.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.bugrpt.util.Utils;

import java.io.File;

/**
 * Watchdog that posts a tick to the main looper each interval. An unchanged tickCount after the
 * sleep means the main thread is blocked.
 */
public final class AnrWatchThread extends Thread
{
  private static final String TRACE_FILE_PATH = "/data/anr/traces.txt";
  private static final int DEFAULT_INTERVAL_MS = 5000;
  private static final int TIMEOUT_MS = 20000;
  private int intervalMs;
  private boolean waitForDebugger = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  volatile int tickCount = 0;
  private final Runnable checkTask = new MainThreadTick(this);
  private AnrMonitor monitor = null;
  private long originalTraceTime = 0L;

  public AnrWatchThread(AnrMonitor monitor)
  {
    this.monitor = monitor;

    this.intervalMs = DEFAULT_INTERVAL_MS;

    // Baseline taken at construction. If traces.txt is missing it stays 0, and hasTraceChanged can
    // then never report a change.
    this.originalTraceTime = getTraceFileTime();
  }

  private static long getTraceFileTime()
  {
    long modified = 0L;

    File f = new File(TRACE_FILE_PATH);

    if (f.exists())
      modified = f.lastModified();

    return modified;
  }

  private static boolean isTraceFileReadable()
  {
    boolean readable = false;
    File f = new File(TRACE_FILE_PATH);

    if (f.exists())
      readable = f.canRead();

    return readable;
  }

  private AnrWatchThread setIntervalMs(int intervalMs)
  {
    this.intervalMs = intervalMs;
    return this;
  }

  private AnrWatchThread setWaitForDebugger(boolean waitForDebugger)
  {
    this.waitForDebugger = waitForDebugger;
    return this;
  }

  public final void run()
  {
    // Without a readable traces.txt the thread ends at once, leaving only the observer path.
    if (!isTraceFileReadable())
      return;

    setName("|ANR-WatchThread|");

    while (true)
    {
      if (isInterrupted())
        return;

      int lastTick = this.tickCount;

      this.mainHandler.post(this.checkTask);

      Utils.sleepQuietly(this.intervalMs);

      // the main thread processed the tick, so it is still responsive
      if (this.tickCount != lastTick)
        continue;

      // Ticks are ignored while a debugger is attached, unless waitForDebugger is set.
      if ((!this.waitForDebugger) && (Debug.isDebuggerConnected()))
        continue;

      // main thread is stuck: wait for the system to write a new trace file
      int checks = 0;

      // Up to 42 checks 500 ms apart, about 21 s. A changed trace ends the thread, so each start
      // catches at most one ANR; a stall without one goes on being watched.
      do
      {
        if (hasTraceChanged())
        {
          if (this.monitor != null)
            this.monitor.postTraceFile(TRACE_FILE_PATH);

          return;
        }
        Utils.sleepQuietly(500L);
      }
      while (checks++ <= 40);
    }
  }

  private boolean hasTraceChanged()
  {
    boolean changed = false;
    long traceTime = getTraceFileTime();

    if ((traceTime != 0L) && (this.originalTraceTime != 0L) && (traceTime != this.originalTraceTime))
    {
      changed = true;
    }

    return changed;
  }
}
