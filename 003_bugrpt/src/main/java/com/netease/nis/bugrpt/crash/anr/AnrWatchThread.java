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
    long l = 0L;

    File f = new File(TRACE_FILE_PATH);

    if (f.exists())
      l = f.lastModified();

    return l;
  }

  private static boolean isTraceFileReadable()
  {
    boolean b = false;
    File f = new File(TRACE_FILE_PATH);

    if (f.exists())
      b = f.canRead();

    return b;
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

      int i = this.tickCount;

      this.mainHandler.post(this.checkTask);

      Utils.sleepQuietly(this.intervalMs);

      // the main thread processed the tick, so it is still responsive
      if (this.tickCount != i)
        continue;

      // Ticks are ignored while a debugger is attached, unless waitForDebugger is set.
      if ((!this.waitForDebugger) && (Debug.isDebuggerConnected()))
      {
        int j = this.tickCount;
        int k = this.tickCount;
        continue;
      }

      // main thread is stuck: wait for the system to write a new trace file
      int m = 0;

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
      while (m++ <= 40L);

      continue;
    }
  }

  private boolean hasTraceChanged()
  {
    boolean b = false;
    long l = getTraceFileTime();

    if ((l != 0L) && (this.originalTraceTime != 0L) && (l != this.originalTraceTime))
    {
      b = true;
    }

    return b;
  }
}
