/*
 * Watches the ANR directory for files that are closed after writing. Each file whose name contains
 * "trace" is forwarded to AnrMonitor.onTraceFile as a full path.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.os.FileObserver;

//TraceFileObserver 的作用
//用于监听/data/anr文件夹下的文件写入，一旦发现trace文件写完，就交给AnrMonitor处理
public final class TraceFileObserver extends FileObserver {
    final AnrMonitor monitor;

    public TraceFileObserver(AnrMonitor monitor, String path) {
        // Only CLOSE_WRITE is watched, so a trace is handed over only after its writer has closed
        // it.
        super(path, FileObserver.CLOSE_WRITE);
        this.monitor = monitor;
    }

    //以写方式打开的文件被关闭时，表示该文件被修改，就调用这个方法
    public final void onEvent(int event, String file) {
        if (file == null) {
            return;
        }
        String fullPath = "/data/anr/" + file;

        if (fullPath.contains("trace")) {
            this.monitor.onTraceFile(fullPath);
        }
    }
}
