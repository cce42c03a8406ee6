/*
 * Detects a stalled main thread by posting a counter-increment runnable to the main looper and
 * checking, after each five-second sleep, whether it ran. On a stall with a readable traces.txt,
 * it polls the file's modification time for about twenty seconds. If the time changes, it passes
 * the file to AnrMonitor.onTraceFile and ends; if not, it resumes sampling. If the file is
 * unreadable, the thread ends at the first stall. Before ending, it posts MSG_UI_ANR to
 * AnrMonitor's handler only if setMonitorUIThread(true) was called.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.netease.nis.bugrpt.tool.Common;

import java.io.File;

//AnrWatchdog的作用
//用于检测主线程有没有发生ANR的检测线程,一旦发现主线程超过5秒没有变化,就通知AnrMonitor处理.
public final class AnrWatchdog extends Thread {
    private static final String TRACE_FILE = "/data/anr/traces.txt";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int interval;//采样间隔
    private boolean monitorDebugger = false;
    /**
     * Volatile because tick is written on the main thread and read on this watchdog thread.
     */
    private volatile int tick = 0;//用于记录主线程是否有变化,默认是0
    //将tick变量在0和Integer.MAX_VALUE 间周期变化
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // When tick reaches Integer.MAX_VALUE - 1, the next increment wraps it to 0.
            tick = (tick + 1) % Integer.MAX_VALUE;
        }
    };

    private AnrMonitor monitor = null;
    private long lastTraceTime = 0;//上一次的文件修改时间
    /**
     * Static, so setMonitorUIThread affects every watchdog, including one that is already running.
     */
    private static boolean monitorUiThread = false; // 默认是非侦测状态

    private static final int SAMPLE_INTERVAL_MS = 5000;//5秒采样一次
    private static final int LONG_TIMEOUT_MS = 20000;//轮询trace文件的时长上限

    public AnrWatchdog(AnrMonitor monitor) {
        this.monitor = monitor;
        interval = SAMPLE_INTERVAL_MS;
        // This baseline is taken once and never updated. traceChanged reports a change only if the
        // file existed at construction and its time differs now.
        lastTraceTime = this.getTraceModTime();
    }

    //获取traces.txt文件的最后修改时间
    private static long getTraceModTime() {
        long ret = 0;
        File f = new File(TRACE_FILE);
        if (f.exists()) {
            ret = f.lastModified();
        }
        return ret;
    }

    //是否有读traces.txt权限
    private static boolean canReadTrace() {
        boolean ret = false;
        File f = new File(TRACE_FILE);
        if (f.exists()) {
            ret = f.canRead();
        }
        return ret;
    }

    @Override
    public final void run() {
        this.setName("|ANR-WatchThread|");//定义线程名字

        // Read permission is checked once, when the thread starts.
        boolean canReadTraces = canReadTrace();

        //1.循环检测主线程是否卡死(ANR)：向主线程投递tickRunnable，休眠一个采样间隔后检查tick是否变化
        //2.如果有读取traces.txt权限，卡住后轮询trace文件的修改时间，发现变化就通知AnrMonitor解析该文件，然后退出本线程
        //3.如果没有读/data/anr/traces.txt权限,且monitorUiThread=true, 直接处理，本质上是处理UI线程
        while (!isInterrupted()) {
            int curTick = tick;//记录了tick前值

            mainHandler.post(tickRunnable);//发送runnable到handler的消息队列,更新tick的值

            Common.sleep(interval);//休眠一个采样间隔

            // A changed tick means the main looper ran tickRunnable within the interval.
            if (tick != curTick) {//如果两次不一样，说明UI到现在为止没有卡住。
                continue;
            }

            if (!monitorDebugger && Debug.isDebuggerConnected()) {
                //忽略调试过程中的ANR
                continue;
            }

            //如果有权限，就轮询trace文件
            if (canReadTraces) {
                int timeout = 0;
                do {
                    boolean isAnr = traceChanged();//判断trace文件的最后修改时间是否变化

                    if (isAnr) {
                        //已经是ANR,输出堆栈
                        if (monitor != null) {
                            monitor.onTraceFile(TRACE_FILE);//最终是通过解析/data/anr/traces.txt这个文件来获取堆栈的
                        }
                        return;
                    }
                    Common.sleep(500L);

                } while (timeout++ <= (LONG_TIMEOUT_MS / 500));//最多用时约20秒
                // No new trace: the stall was no ANR, and the watch goes on.
                continue;
            }

            //处理UI线程：请求AnrMonitor转储UI线程状态
            if (monitorUiThread && monitor.handler != null) {
                // 101 matches AnrMonitor.MSG_UI_ANR, so AnrHandler runs reportUiAnr for this
                // message.
                monitor.handler.obtainMessage(101).sendToTarget();
            }
            return;
        }

    }

    private boolean traceChanged() {
        boolean changed = false;//记录是否改变
        long cur = 0;
        cur = this.getTraceModTime();//获取traces.txt的最后修改时间

        // A file absent now or at construction (time 0) never counts as changed.
        if (cur != 0 && lastTraceTime != 0 && cur != lastTraceTime) {//如果最后修改时间有变化，就认为发生ANR
            changed = true;
            String err = "trace file changed:" + cur + " orig:" + lastTraceTime;

        } else {
            String err = "current:" + cur + " orig:" + lastTraceTime;

        }
        return changed;
    }

    /* 采样间隔 */
    private AnrWatchdog setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    /*是否分析调试器连接状态下的ANR，默认不分析*/
    private AnrWatchdog setMonitorDebugger(boolean monitor) {
        this.monitorDebugger = monitor;
        return this;
    }

    /**
     * 是否监控UI线程，默认设置为否
     */
    public static void setMonitorUIThread(boolean monitor) {
        monitorUiThread = monitor;
        String ret = "setMonitorUIThread: " + monitorUiThread;
    }

}
