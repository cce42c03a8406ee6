/*
 * Watches the ANR trace directory for files closed after writing, and forwards the full path of
 * any file whose name contains "trace" to the owning monitor.
 */
package com.netease.nis.bugrpt;

import android.os.FileObserver;

final class AnrFileObserver extends FileObserver
{
    final AnrMonitor owner;

    AnrFileObserver(AnrMonitor owner, String path)
    {
        super(path, FileObserver.CLOSE_WRITE);
        this.owner = owner;
    }

    public final void onEvent(int event, String file) {
        if (file == null) return;

        String changedFile = AnrMonitor.TRACE_DIR + file;
        if (!changedFile.contains("trace")) return;

        owner.notifyTraceChanged(changedFile);
    }
}
