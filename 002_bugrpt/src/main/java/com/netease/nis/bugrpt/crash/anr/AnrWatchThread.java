/*
 * Watches the main thread for stalls from a background thread and reports a changed ANR trace file
 * to an AnrMonitor. Each round, run snapshots _tick, posts _ticker to the main looper and sleeps
 * for _timeoutInterval. An unchanged _tick means the main thread never ran the ticker. On such a
 * stall, unless it is skipped because a debugger is connected, run polls the trace file's
 * modification time against the baseline taken in the constructor. Once the time differs, it calls
 * onTraceFile and the thread ends.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.nis.bugrpt.tool.Common;

import java.io.File;

/**
 * 监听ANR线程
 */
public class AnrWatchThread extends Thread {

    /**
     * 默认的ANR超时时间
     */
    private static final int DEFAULT_ANR_TIMEOUT = 5000;
    /**
     * Upper bound for trace polling after a stall; divided by the 500 ms poll step, it gives a
     * loop bound of 40.
     */
    private static final int WAIT_ANR_TIMEOUT = 20000;

    /**
     * ANR日志保存路径
     */
    private static final String TRACE_PATH_FILE = "/data/anr/traces.txt";

    /**
     * Bound to the main looper, so _ticker runs on the UI thread and only advances while that
     * thread is processing messages.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private int _timeoutInterval;

    private boolean _ignoreDebugger = false;

    /**
     * Volatile because the main thread writes it and the watcher thread reads it.
     */
    private volatile int _tick = 0;
    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            // The modulo wraps before overflow: from Integer.MAX_VALUE - 1 the next value is 0, so
            // the counter stays non-negative.
            _tick = (_tick + 1) % Integer.MAX_VALUE;
        }
    };

    private AnrMonitor _monitor = null;
    /**
     * Baseline set only in the constructor; if the file was absent then, it stays 0 and
     * isAnrTraceModified never reports a change.
     */
    private long _lastModifyTime = 0;

    public AnrWatchThread(AnrMonitor monitor) {
        super();
        _monitor = monitor;
        _timeoutInterval = DEFAULT_ANR_TIMEOUT;
        _lastModifyTime = getAnrTraceFileModifyTime();
    }

    private long getAnrTraceFileModifyTime() {
        long time = 0;
        final File f = new File(TRACE_PATH_FILE);
        if (f != null && f.exists()) time = f.lastModified();
        return time;
    }

    private boolean isAnrTraceReadable() {
        boolean bReadable = false;
        final File f = new File(TRACE_PATH_FILE);
        if (f != null && f.exists()) bReadable = f.canRead();
        Log.d("bugrpt", "isAnrTraceReadable:" + bReadable);
        return bReadable;
    }

    /**
     * 设定判定为ANR的超时时间
     *
     * @param timeoutInterval 超时时间，单位为毫秒
     * @return 返回运行ANR监控的线程实例，便于链式调用
     */
    public AnrWatchThread setTimeoutInterval(final int timeoutInterval) {
        _timeoutInterval = timeoutInterval;
        return this;
    }

    /**
     * 设定是否忽略调试器的连接状态
     *
     * @param ignoreDebugger 为true则调试器连接时同样处理ANR，设为false则忽略调试器连接时检测到的ANR
     * @return 返回运行ANR监控的线程实例，便于链式调用
     */
    public AnrWatchThread setIgnoreDebugger(final boolean ignoreDebugger) {
        _ignoreDebugger = ignoreDebugger;
        return this;
    }

    /**
     * 运行ANR监听线程
     */
    @Override
    public void run() {
        // Without a readable trace file the thread ends at once and the monitor is never called.
        if (!isAnrTraceReadable()) return;
        setName("|ANR-WatchThread|");

        int lastIgnored = -1;

        // 每隔_timeoutInterval向主线程投递一次_ticker，若期间_tick未变化则认为主线程阻塞
        while (!isInterrupted()) {
            final int lastTick = _tick;
            _uiHandler.post(_ticker);
            Common.sleep(_timeoutInterval);

            // If the main thread has not handled _ticker, it is blocked. ANR.
            if (_tick == lastTick) {
                if (!_ignoreDebugger && Debug.isDebuggerConnected()) {
                    // Logs once per stall: while the same tick value stays stuck, later rounds
                    // skip the message.
                    if (_tick != lastIgnored) {
                        Log.d("bugrpt", "An ANR was detected but ignored because the debugger is connected");
                    }
                    lastIgnored = _tick;
                    continue;
                }

                // cnt is 40, and with i++ <= cnt the file is checked 42 times, about 21 s in all.
                // A changed trace ends the thread; a stall without one goes on being watched.
                long cnt = WAIT_ANR_TIMEOUT / 500;
                int i = 0;
                do {
                    if (isAnrTraceModified()) {
                        if (_monitor != null) {
                            _monitor.onTraceFile(TRACE_PATH_FILE);
                        }
                        return;
                    }
                    Common.sleep(500);
                } while (i++ <= cnt);

                continue;
            }
        }
    }

    private boolean isAnrTraceModified() {
        boolean bRet = false;
        final long lastModifyTime = getAnrTraceFileModifyTime();
        // 文件不存在时修改时间为0，需排除此种情况
        if (lastModifyTime != 0 && _lastModifyTime != 0 && lastModifyTime != _lastModifyTime) {
            bRet = true;
            Log.d("bugrpt", "trace file changed:" + lastModifyTime + " orig:" + _lastModifyTime);
        } else {
            Log.d("bugrpt", "current:" + lastModifyTime + " orig:" + _lastModifyTime);
        }
        return bRet;
    }
}
