/*
 * Detects ANRs in the current process and sends one crash report per ANR through CrashHandler. A
 * FileObserver on the ANR directory and the AnrWatchdog both hand a trace path to onTraceFile, and
 * the watchdog can also post MSG_UI_ANR directly. Both kinds of request are queued onto one
 * background HandlerThread. There AnrHandler runs reportTraceAnr or reportUiAnr, so trace parsing,
 * the up-to-ten-second polling of ActivityManager and the upload stay off the UI thread. Both
 * report paths share lastAnrTime, which drops any report within ten seconds of the previous one.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.crash.CrashDetailBean;
import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.tool.ExtroInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ANR监控入口
 * 支持捕获ANR的方式有两种：
 *   1、用FileObserver监听/data/anr目录，解析写入的ANR trace文件；
 *   2、用监控线程检测UI线程是否卡住，卡住后解析trace文件或直接转储UI线程堆栈；
 */

public final class AnrMonitor {
    /**
     * These are the what-codes handled by AnrHandler; AnrWatchdog posts the literal 101, so
     * MSG_UI_ANR has to keep that value.
     */
    private static final int MSG_ANR = 100;//收到ANR消息,需要输出到ANR堆栈
    private static final int MSG_UI_ANR = 101;//收到UI线程等待过久，可能已经发生ANR
    //系统输出ANR trace文件的目录
    private static final String ANR_DIR = "/data/anr/";

    public Context context = null;
    public FileObserver traceObserver = null;
    /**
     * Millisecond time of the last reported ANR. Both report paths read and write it for the
     * ten-second de-duplication, and 0 means nothing has been reported yet.
     */
    public long lastAnrTime = 0;//上一次ANR的时间
    public HandlerThread monitorThread = null;//用于解析文件及处理ANR的线程
    /**
     * This is non-null only between startMonitor and stopMonitor; while it is null, onTraceFile
     * and requestUiDump silently drop their requests.
     */
    public Handler handler = null;
    /**
     * Static, so it is shared by every AnrMonitor instance: once one instance has started,
     * startMonitor on any instance does nothing until stopMonitor resets it.
     */
    public static boolean running = false; // 监控是否已经启动
    public AnrWatchdog watchThread = null; // 用于监控UI线程的线程

    public AnrMonitor(Context context) {
        this.context = context;
    }

    /**
     * 开始监视系统内的ANR
     * 原理：监视/data/anr下文件的写入，当有ANR发生时，系统会输出ANR的trace文件
     */

    private void startTraceObserver() {
        try {
            // Any Throwable from creating or starting the observer leaves traceObserver null, so
            // release later skips stopWatching.
            traceObserver = new TraceFileObserver(this, ANR_DIR);
            traceObserver.startWatching();// 开始监听
        } catch (Throwable e) {
            traceObserver = null;
        }
    }

    private static String getBrand() {
        return Build.BRAND;
    }

    private static boolean isVivo() {
        String brand = getBrand();
        return brand.toLowerCase().equals("vivo");
    }

    private static boolean isOppo() {
        String brand = getBrand();
        return brand.toLowerCase().equals("oppo");
    }


    private void startMonitor() {
        try {
            // The handler thread is created before the watchdog, so monitor.handler is already set
            // when the watchdog may post MSG_UI_ANR. An exception here is swallowed and leaves
            // running false.
            if (!running) {
                //处理ANR消息的线程
                if (monitorThread == null) {
                    monitorThread = new HandlerThread("anr_monitor");
                    monitorThread.start();
                    // AnrHandler is bound to the new thread's looper, so reports are handled one
                    // at a time, in the order their messages arrive.
                    handler = new AnrHandler(monitorThread.getLooper());
                }
                //监视UI线程
                if (watchThread == null) {
                    watchThread = new AnrWatchdog(this);
                    watchThread.start();
                }

                running = true;
            }
        } catch (Exception e) {

        }
    }

    public final void stopMonitor() {
        try {
            //移除监听
            if (running) {
                // The watchdog checks isInterrupted at the top of each sampling round, so it stops
                // at its next round.
                if (watchThread != null) {
                    watchThread.interrupt();
                    watchThread = null;
                }
                if (monitorThread != null) {
                    // Looper.quit discards messages still queued, so a trace or UI report that is
                    // pending when stopMonitor runs is lost.
                    monitorThread.quit();
                    monitorThread = null;
                }
                // Clearing the handler stops onTraceFile and requestUiDump from queuing onto the
                // quitted looper.
                handler = null;
                running = false;
            }
        } catch (Exception e) {

        }
    }

    private void release() {
        try {
            if (traceObserver != null) {
                // 停止监听
                traceObserver.stopWatching();
                traceObserver = null;
            }
            //停止UI ANR 监控
            stopMonitor();
            // Dropping the Context makes any later findAnrProcess call return null, which the
            // report paths treat as no ANR.
            context = null;
        } catch (Throwable e) {
            String err = "stop anr monitor failed! " + e.toString();
        }
    }

    // 分析处理trace file
    public final void onTraceFile(String fullPath) {
        if (handler != null) {
            // This can be called from the observer's thread or the watchdog thread; the path
            // travels as msg.obj and is parsed later on the monitor thread.
            Message msg = handler.obtainMessage(MSG_ANR, fullPath);
            msg.sendToTarget();
        }
    }

    //当主线程被阻塞超时后，请求获取UI线程的调用堆栈
    private void requestUiDump() {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_UI_ANR);
            msg.sendToTarget();
        }
    }


    /**
     * 解析ANR trace文件
     * 只上报当前进程的ANR信息
     */
    private void reportTraceAnr(String fullPath) {
        AnrRecord anr = new AnrRecord();
        // The result is false unless the first ANR block in the file belongs to this process, so
        // traces of other processes are ignored.
        boolean found = parseTraceFile(fullPath, anr);
        if (!found) {
            return;
        }
        //没有解析到时间时，使用当前时间
        long anrTime = anr.time == 0 ? System.currentTimeMillis() : anr.time;

        //10秒内发生两次则不处理
        if (lastAnrTime != 0 && Math.abs(lastAnrTime - anrTime) < 10 * 1000) {
            return;
        }
        lastAnrTime = anrTime;

        // 获取ANR进程
        final long to = 10 * 1000;//超时10秒
        // This waits up to about ten seconds for a NOT_RESPONDING entry to appear in the system's
        // process error list.
        ProcessErrorStateInfo procStat = findAnrProcess(this.context, to);
        if (procStat == null) {
            // 找不到ANR的进程对象(没发生ANR?)
            return;
        }

        // findAnrProcess returns the first NOT_RESPONDING entry of any process. If that entry
        // belongs to another process, nothing is reported, even though the trace header matched
        // this pid.
        if (procStat.pid == Process.myPid()) {
            //仅处理当前进程的ANR
            try {
                JSONArray sysInfo = ExtroInfo.getAllThreadStack();
                String uiThread = AnrMonitor.dumpMainThreadStack();//获取UI线程的堆栈
                String anrReason = this.extractReason(procStat);
                StringBuilder sb = new StringBuilder();
                // The message is built as reason + ":" + shortMsg + newline + main-thread stack,
                // for example "Input dispatching timed out:" followed by shortMsg.
                sb.append(anrReason).append(":").append(procStat.shortMsg).append("\n").append(uiThread);
                String err = sb.toString();

                // The per-thread stacks parsed from the file go in as the trace info, next to a
                // live dump of all threads and the system's long message.
                CrashDetailBean build = new CrashDetailBean(err)
                        .setPlatformTag("java").setExceptionType("anr")
                        .setAnrMsg(procStat.longMsg)
                        .setAnrTraceInfo(anr.stack).setAllThreadStack(sysInfo);

                CrashHandler.getInstance().asySendReportToServer(build);
            } catch (Exception e) {
            }
        }
    }

    //获取匹配行
    private static Object[] matchLine(BufferedReader br, Pattern... patterns) throws IOException {
        // Reads forward, consuming every line up to and including the first one that fully matches
        // any of the patterns (matches() needs a whole-line match). It returns {pattern, line} so
        // the caller can tell which pattern hit, or null at end of stream.
        String line;
        while (null != (line = br.readLine())) {
            for (Pattern p : patterns) {
                if (p.matcher(line).matches()) {
                    return new Object[]{p, line};
                }
            }
        }
        return null;
    }

    //trace file parse result
    public final class AnrRecord {

        public AnrRecord() {

        }

        public long time = 0;
        public long pid = 0;
        public String processName = "";
        JSONArray stack = new JSONArray();

        /**
         * 设置ANR信息
         */
        private void set(long time, long pid, String processName, JSONArray stack) {
            // set is called only after a complete parse, so a failed parse leaves the defaults in
            // place.
            this.time = time;
            this.pid = pid;
            this.processName = processName;
            this.stack = stack;
        }
    }

    /**
     * 分析trace文件
     * 输出格式：
     * "main" prio=5 tid=1 Native
     | group="main" sCount=1 dsCount=0 obj=0x72e21460 self=0xb78e3400
     | sysTid=6232 nice=0 cgrp=apps sched=0/0 handle=0xb793b924
     | state=S schedstat=( 843065965 11144016870 1920 ) utm=70 stm=14 core=3 HZ=100
     | stack=0xbeb49000-0xbeb4b000 stackSize=8MB
     | at ...    // 本行往下为stack内容
     | ...
     |                                                                       // 空行
     | "Binder Thread #3" prio=5 tid=23 Native
     | ...
     * @param fullFileName 文件路径
     * @param anrRecord 保存解析结果
     * @return 是否解析到了当前进程的trace信息
     */

    static boolean parseTraceFile(String fullFileName, AnrRecord anrRecord) {
        if (null == fullFileName) {
            return false;
        }

        File f = new File(fullFileName);
        if (!f.exists()) {
            return false;
        }

        // 逐行读入文件
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(f));

            // 寻找第一个ANR开始标记并获取时间 : "----- pid NNN at yyyy-MM-dd HH:mm:ss -----"
            Pattern p0 = Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
            Pattern p1 = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
            Pattern processNamePattern = Pattern.compile("Cmd\\sline:\\s(\\S+)");
            Pattern dataPattern = Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long stackTime = 0;//堆栈时间记录

            //获取ANR开始
            Object[] obj = matchLine(br, p0);
            if (null == obj) {
                return false;
            }

            String line = obj[1].toString();
            String[] strArr = line.split("\\s");
            //只处理当前进程的trace
            long anrPid = 0;
            // Splitting "----- pid NNN at yyyy-MM-dd HH:mm:ss -----" on single whitespace gives
            // [-----, pid, NNN, at, date, time, -----]. So index 2 is the pid, and indexes 4 and 5
            // are the date and the time.
            anrPid = Long.parseLong(strArr[2]);
            if (anrPid != Process.myPid()) {
                //条目不符合,并非当前进程的trace文件
                return false;
            }
            StringBuffer timeText = new StringBuffer();
            timeText.append(strArr[4]).append(" ").append(strArr[5]);
            // SimpleDateFormat parses in the device's default time zone.
            stackTime = format.parse(timeText.toString()).getTime();

            //获取进程名
            obj = matchLine(br, processNamePattern);
            if (null == obj) {
                br.close();
                return false;
            }
            Matcher m = processNamePattern.matcher(obj[1].toString());
            // find succeeds here because matchLine already matched the whole line with this same
            // pattern, so group(1) is the command-line name.
            m.find();
            String processName = m.group(1);
            JSONArray stackArray = new JSONArray();
            //匹配线程数据
            while (null != (obj = matchLine(br, dataPattern, p1))
                    && obj[0] == dataPattern) {
                String data = obj[1].toString();
                //thread name
                Pattern p = Pattern.compile("\".+\"");
                Matcher mat = p.matcher(data);
                mat.find();
                String name = mat.group();
                // Removes the surrounding quotes, for example "\"main\"" becomes "main". The
                // greedy .+ spans from the first quote on the line to the last.
                name = name.substring(1, name.length() - 1);
                //thread id
                p = Pattern.compile("tid=\\d+");
                mat = p.matcher(data);
                mat.find();
                String id = mat.group();
                // Takes the number after the "=", for example "tid=23" gives 23.
                int tid = Integer.parseInt(id.substring(id.indexOf("=") + 1));
                //thread stack
                String stack = readStack(br);
                JSONObject jsonData = new JSONObject();
                jsonData.put("id", tid);
                jsonData.put("name", name);
                jsonData.put("stack", stack);
                stackArray.put(jsonData);
            }
            anrRecord.set(stackTime, anrPid, processName, stackArray);

        } catch (Exception e) {
            String msg = "exception:" + e.toString();

            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    private static String readStack(BufferedReader br) throws IOException {
        // Returns the lines up to, but not including, the first empty or whitespace-only line,
        // each followed by "\n". That blank line is consumed, and the result is empty if the first
        // line read is blank.
        StringBuffer ret = new StringBuffer();
        String read;
        while (null != (read = br.readLine())) {
            if (read.trim().length() > 0) {
                ret.append(read + "\n");
            } else {
                break;
            }
        }
        return ret.toString();
    }

    /**
     * 尝试获取ANR错误原因
     */
    static String extractReason(ProcessErrorStateInfo procStat) {
        String main = "";

        String longMsg = procStat.longMsg;
        if (longMsg != null) {
            String reasonHead = "Reason: ";
            int startIndex = longMsg.indexOf(reasonHead);
            if (startIndex != -1) {
                // The search starts after "Reason: " to find the newline that ends that line. If
                // the Reason is on the last line with no trailing newline, main stays empty and
                // shortMsg is used instead.
                int endIndex = longMsg.indexOf("\n", startIndex + 1);
                if (endIndex != -1) {
                    main = longMsg.substring(startIndex + reasonHead.length(), endIndex);
                }
            }
        }

        if (main.equals("")) {
            main = procStat.shortMsg;
        }
        // Example: "Input dispatching timed out (Waiting ...)" becomes "Input dispatching timed
        // out". The text is trimmed only when a parenthesis was found.
        int x = main.indexOf("(");//移除括号及其后的内容
        if (x != -1) {
            main = main.substring(0, x);
            main = main.trim();
        }
        return main;
    }

    /**
     * 获取当前ANR错误的进程
     * @param ctx Context对象
     * @param to  查找超时
     */
    static ProcessErrorStateInfo findAnrProcess(Context ctx, long to) {
        try {
            if (ctx != null) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    long step = 500;// 检测时间片段
                    // With to=10000, checkCount is 20. The do-while runs for index 0 through 20,
                    // so it makes up to 21 polls with about 10.5 seconds of sleep. With to=5000,
                    // it makes 11 polls.
                    long checkCount = to / step; // 循环检测的次数

                    int index = 0;
                    do {
                        List<ProcessErrorStateInfo> prcList = am.getProcessesInErrorState();
                        if (prcList != null) {
                            for (ProcessErrorStateInfo proc : prcList) {
                                // The first NOT_RESPONDING entry of any process is returned;
                                // callers compare its pid with their own.
                                if (proc.condition == ProcessErrorStateInfo.NOT_RESPONDING) {
                                    String err = "found anr process:" + proc.pid;
                                    return proc;
                                }
                            }
                        }
                        Common.sleep(step);
                    } while (index++ < checkCount);

                }
            }
        } catch (Exception e) {
            // A missing Context or service, or any exception, ends in null, which callers treat as
            // no ANR found.
            String err = "error in getProcessErrorStateInfo:" + e.getMessage();

        }
        return null;
    }


    /**
     * 上报UI线程卡住后的处理
     */
    protected final void reportUiAnr() {
        //判断时间
        long now = System.currentTimeMillis();
        // This shares lastAnrTime with reportTraceAnr, so a trace report and a UI report for the
        // same stall within ten seconds produce only one report.
        if (lastAnrTime != 0 && Math.abs(lastAnrTime - now) < 10 * 1000) {
            return;
        }
        lastAnrTime = now;

        //获取堆栈
        String uiThread = dumpMainThreadStack();
        String realErrInfo = "";
        StringBuilder sb = new StringBuilder();

        ProcessErrorStateInfo procStat = findAnrProcess(this.context, 1000 * 5);//最多查5秒
        if (procStat != null) {
            if (procStat.pid == Process.myPid()) {
                // 只处理自己进程引起的ANR
                String anrReason = this.extractReason(procStat);
                sb.append(anrReason).append(":").append(procStat.shortMsg).append("\n").append(uiThread);
                realErrInfo = procStat.longMsg;
            }
        }
        // This fallback runs when no error entry for this process appeared; realErrInfo then stays
        // empty.
        if (sb.toString().equals("")) {
            sb.append("UI Thread ANR:").append(uiThread);
        }
        String err = sb.toString();
        JSONArray sysInfo = ExtroInfo.getAllThreadStack();

        CrashDetailBean build = new CrashDetailBean(err)
                .setPlatformTag("java").setExceptionType("anr")
                .setAnrMsg(realErrInfo)
                .setAnrTraceInfo(null).setAllThreadStack(sysInfo);

        CrashHandler.getInstance().asySendReportToServer(build);
    }

    static String dumpMainThreadStack() {
        Looper looper = Looper.getMainLooper();
        Thread main = looper.getThread();
        String ret = "";
        StackTraceElement trace[] = main.getStackTrace();
        if (trace != null && trace.length != 0) {
            // The length is checked before each append, so the output can pass 15000 characters by
            // one frame before the truncation note is added.
            int MAX_MAIN_THREAD_STACK_LENGTH = 15000;
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ele : trace) {
                if (sb.length() >= MAX_MAIN_THREAD_STACK_LENGTH) {
                    sb.append("\n[Stack is too long,has been truncated!]");
                    break;
                }
                sb.append(ele.toString());
                sb.append("\n");
            }
            ret = sb.toString();
        }
        return ret;
    }

    public final class AnrHandler extends Handler {

        public AnrHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                // This runs on the anr_monitor thread. Exceptions are swallowed so that a failed
                // report does not end that thread.
                switch (msg.what) {
                    case MSG_ANR:
                        String fullPath = (String) msg.obj;
                        reportTraceAnr(fullPath);
                        break;
                    case MSG_UI_ANR:
                        reportUiAnr();
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception ignore) {

            }
        }
    }
}
