/*
 * Watches /data/anr/ for files closed after writing and passes each path containing "trace" to the
 * monitor's postTraceFile.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.os.FileObserver;

final class TraceFileObserver extends FileObserver
{
  final AnrMonitor monitor;

  TraceFileObserver(AnrMonitor monitor, String path)
  {
    super(path, FileObserver.CLOSE_WRITE);

    this.monitor = monitor;
  }

  public void onEvent(int event, String path)
  {
    if (path == null)
        return;

      String fullPath = AnrMonitor.ANR_DIR + path;

      if (fullPath.contains("trace"))
          monitor.postTraceFile(fullPath);
      else
          return;
  }
}
