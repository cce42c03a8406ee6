package com.netease.nis.bugrpt;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nis.bugrpt.crash.CrashReportData;
import com.netease.nis.bugrpt.util.LogCollector;
import com.netease.nis.bugrpt.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * both file observer and watch thread are used for anr monitor.
 *
 */
public final class AnrMonitor
{
    public Context context = null;
    public FileObserver fileObserver = null;
    public long lastAnrTime = 0;

    HandlerThread handlerThread = null;
    Handler handler = null;

    boolean watchdogEnabled = true;
    AnrWatchdogThread watchdogThread = null;

    private static final int MSG_TRACE_CHANGED = 100;
    private static final String TRACE_DIR = "/data/anr/";

    public AnrMonitor(Context paramContext)
    {
        context = paramContext;
    }

    /**
     * Creates the observer, then the looper thread and its handler, and only then starts the
     * watchers. This order means a trace event never arrives while handler is still null
     * and gets dropped. After any throwable the observer reference is cleared.
     */
    private void startMonitor() {
        fileObserver = new AnrFileObserver(this, TRACE_DIR);

        try {
            handlerThread = new HandlerThread("anr_monitor");
            handlerThread.start();
            handler = new AnrHandler(this, handlerThread.getLooper());

            // With watchdogEnabled false, only the file observer reports trace changes.
            if (watchdogEnabled) {
                watchdogThread = new AnrWatchdogThread(this);
                watchdogThread.start();
            }
            if (fileObserver != null) {
                fileObserver.startWatching();
            }

            return;
        } catch (Throwable t) {
            fileObserver = null;
        }
    }

    /**
     * Tears down in order: file events stop, the watchdog is interrupted, the looper quits, and
     * only then are the references cleared.
     */
    private void stopMonitor() {
        try {
            if (fileObserver != null) {
                fileObserver.stopWatching();
                fileObserver = null;
            }

            if (watchdogThread != null) {
                watchdogThread.interrupt();
            }

            handlerThread.quit();
            handlerThread = null;
            handler = null;
            context = null;
        } catch (Throwable t) {
            new StringBuilder("stop anr monitor failed! ").append(t.toString());
        }
    }

    /**
     * jumps to looper thread.
     */
    public final void notifyTraceChanged(String paramString)
    {
        // Called from the observer's thread and the watchdog thread. The path is handed to the
        // monitor looper, so traces are parsed one at a time there. Before the monitor starts or
        // after it stops, the handler is null and the event is dropped.
        if (handler != null) {
            handler.obtainMessage(MSG_TRACE_CHANGED, paramString).sendToTarget();
        }
    }

    /**
     * upload anr.
     */
    protected final void handleTraceFile(String paramString)
    {
        // Runs on the monitor thread. A trace that fails to parse is ignored.
        AnrInfo localAnrInfo = new AnrInfo(this);
        if (!AnrMonitor.parseTraceFile(paramString, localAnrInfo)) {
            return;
        }

        // A parsed time of 0 falls back to now, so the duplicate window below still applies.
        long l = localAnrInfo.time;
        if (l == 0) {
            l = System.currentTimeMillis();
        }

        // Both the observer and the watchdog can report the same ANR, so a trace within 10 s of
        // the last accepted one is dropped. For example, lastAnrTime 50000 and l 58000 differ by
        // 8000, which is under 10000, so it is skipped.
        if ((lastAnrTime != 0) && (10000L > Math.abs(lastAnrTime - l))) {
            return;
        }

        lastAnrTime = l;

        // Returns null if no process reaches the ANR state while polling.
        ActivityManager.ProcessErrorStateInfo anrProcess = AnrMonitor.findAnrProcess(context);

        if (anrProcess != null) {
            // Only ANRs of this process are reported.
            if (anrProcess.pid == android.os.Process.myPid()) {
                StringBuilder localStringBuilder = new StringBuilder("ANR pid:");
                localStringBuilder.append(anrProcess.pid);
                localStringBuilder.append("\nshortMsg:");
                localStringBuilder.append(anrProcess.shortMsg);
                localStringBuilder.append("\nlongMsg:");
                localStringBuilder.append(anrProcess.longMsg);
                localStringBuilder.append("\nprocessName:");
                localStringBuilder.append(anrProcess.processName);

                try {
                    // The report body is the stack of the first thread whose name starts with
                    // "main". Reporting it ends the method. All stacks go into extras.
                    JSONArray allThreads = LogCollector.getAllThreadStacks();

                    for (int k = 0; k < allThreads.length(); k++) {
                        JSONObject localJSONObject = (JSONObject) allThreads.get(k);
                        if (localJSONObject.getString("name").startsWith("main")) {
                            String stack = localJSONObject.getString("stack");
                            localStringBuilder = new StringBuilder();
                            String str = extractReason(anrProcess);

                            localStringBuilder.append(str);
                            localStringBuilder.append(":").append(anrProcess.shortMsg);
                            localStringBuilder.append("\n").append(stack);

                            CrashReportData report = new CrashReportData(localStringBuilder.toString()).setTag("java");
                            report.setExceptionType("anr");
                            String longMsg = anrProcess.longMsg;
                            if (longMsg != null) {
                                report.setAnrMessage(longMsg);
                            }
                            JSONArray threads = localAnrInfo.threads;
                            if (threads != null) {
                                report.setAnrTrace(threads);
                            }

                            report.setThreadInfo(allThreads);

                            CrashHandler.getInstance().asySendReportToServer(report);
                            return;
                        }
                    }
                } catch (JSONException localJSONException) {
                }
            } else {
                StringBuilder localStringBuilder = new StringBuilder("procStat.pid ");
                localStringBuilder.append(anrProcess.pid);
                localStringBuilder.append(" current pid:");
                localStringBuilder.append(android.os.Process.myPid());
            }
        }
    }

    /**
     * Consumes lines until one fully matches any pattern, testing the patterns in argument order.
     * Returns {pattern, line}, or null at end of stream. Lines skipped here are not seen by later
     * calls.
     */
    private static Object[] matchFirstLine(BufferedReader paramBufferedReader, Pattern... paramVarArgs)
            throws IOException {
        String str;
        while ((str = paramBufferedReader.readLine()) != null) {
            for (Pattern localPattern : paramVarArgs) {
                if (localPattern.matcher(str).matches()) {
                    return new Object[] {localPattern, str };
                }
            }
        }
        return null;
    }

    /**
     * Reads the first dump: header, Cmd line, then thread blocks until the end marker. Returns
     * true only if both the header and the Cmd line are found, and only then are paramAnrInfo's
     * fields set. Any exception, such as a bad date or number, gives false.
     */
    private static boolean parseTraceFile(String paramString, AnrInfo paramAnrInfo) {
        boolean parsed = false;
        if (paramString == null) {
            return false;
        }

        File traceFile = new File(paramString);
        if (!traceFile.exists()) {
            return false;
        }

        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader = new BufferedReader(new FileReader(traceFile));
            Pattern headerPattern = Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
            Pattern localPattern1 = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
            Pattern localPattern2 = Pattern.compile("Cmd\\sline:\\s(\\S+)");
            Pattern localPattern3 = Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");
            // Locale.US keeps digit parsing independent of the device locale. The time is read in
            // the default time zone.
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Object[] arrayOfObject;
            if ((arrayOfObject = matchFirstLine(localBufferedReader, headerPattern)) == null) {
                return false;
            }

            // Split on whitespace, the header gives dashes, "pid", pid, "at", date, time, dashes.
            // So indexes 2, 4 and 5 hold the values.
            String[] arrayOfString = arrayOfObject[1].toString().split("\\s");
            long pid = Long.parseLong(arrayOfString[2]);
            StringBuffer dateBuffer = new StringBuffer();

            dateBuffer.append(arrayOfString[4]).append(" ").append(arrayOfString[5]);
            long time = localSimpleDateFormat.parse(dateBuffer.toString()).getTime();
            Object[] cmdLineMatch;
            if ((cmdLineMatch = matchFirstLine(localBufferedReader, localPattern2)) != null) {
                Matcher cmdMatcher = localPattern2.matcher(cmdLineMatch[1].toString());
                // find() must run before group(). The line already matched this pattern, so it
                // succeeds.
                cmdMatcher.find();
                String cmdLine = cmdMatcher.group(1);
                JSONArray threads = new JSONArray();
                // collect thread blocks until the end marker of this dump
                while ((arrayOfObject = matchFirstLine(localBufferedReader, localPattern3, localPattern1)) != null
                        && arrayOfObject[0] == localPattern3) {
                    String threadLine = arrayOfObject[1].toString();
                    Matcher nameMatcher = Pattern.compile("\".+\"").matcher(threadLine);
                    nameMatcher.find();
                    String threadName = nameMatcher.group();
                    threadName = threadName.substring(1, threadName.length() - 1);
                    Matcher tidMatcher = Pattern.compile("tid=\\d+").matcher(threadLine);
                    tidMatcher.find();
                    String tid = tidMatcher.group();
                    int id = Integer.parseInt(tid.substring(tid.indexOf("=") + 1));
                    // Consumes the thread's lines up to the next blank line.
                    String stack = readStackBlock(localBufferedReader);

                    JSONObject thread = new JSONObject();
                    thread.put("id", id);
                    thread.put("name", threadName);
                    thread.put("stack", stack);
                    threads.put(thread);
                }
                paramAnrInfo.time = time;
                paramAnrInfo.pid = pid;
                paramAnrInfo.reason = cmdLine;
                paramAnrInfo.threads = threads;
                parsed = true;
            }
        } catch (Exception localException) {
            StringBuilder localStringBuilder = new StringBuilder("exception:");
            localStringBuilder.append(localException.toString());
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException localIOException2) {
                    localIOException2.printStackTrace();
                }
            }
        }
        return parsed;
    }

    /**
     * Reads until a blank or whitespace-only line or end of stream. The blank line is consumed and
     * not returned. Each kept line ends with "\n".
     */
    private static String readStackBlock(BufferedReader paramBufferedReader)
            throws IOException {
        StringBuffer localStringBuffer = new StringBuffer();
        String str;
        while ((str = paramBufferedReader.readLine()) != null) {
            if (str.trim().length() <= 0) {
                break;
            }
            localStringBuffer.append(str + "\n");
        }
        return localStringBuffer.toString();
    }

    /**
     * Takes the text after "Reason: " up to the next newline in longMsg. Without a newline after
     * it, or without longMsg, shortMsg is used instead. Anything from the first "(" is then cut
     * and trimmed. For example, "Reason: Input dispatching timed out (x)\n" gives "Input
     * dispatching timed out".
     */
    private static String extractReason(ActivityManager.ProcessErrorStateInfo paramProcessErrorStateInfo) {
        String str1 = "";
        String str2 = paramProcessErrorStateInfo.longMsg;
        if (str2 != null) {
            int j = str2.indexOf("Reason: ");
            if (j != -1) {
                int i = str2.indexOf("\n", j + 1);
                if (i != -1) {
                    // 8 is the length of "Reason: ".
                    str1 = str2.substring(j + 8, i);
                }
            }
        }

        if (str1.equals("")) {
            str1 = paramProcessErrorStateInfo.shortMsg;
        }

        int i = str1.indexOf("(");
        if (i != -1) {
            str1 = str1.substring(0, i).trim();
        }

        return str1;
    }

    /**
     * The system may not list the ANR yet when the trace is written, so this polls. The body runs
     * 21 times (checks i = 0..20) with a 500 ms sleep each, about 10.5 s at most. Condition 2 is
     * ProcessErrorStateInfo.NOT_RESPONDING.
     */
    private static ActivityManager.ProcessErrorStateInfo findAnrProcess(Context paramContext) {
        ActivityManager activityManager = (ActivityManager)paramContext.getSystemService("activity");
        int i = 0;

        do {
            List localList;
            if ((localList = activityManager.getProcessesInErrorState()) != null) {
                Iterator localIterator = localList.iterator();

                while (localIterator.hasNext()) {
                    ActivityManager.ProcessErrorStateInfo info = (ActivityManager.ProcessErrorStateInfo)localIterator.next();
                    if (info.condition == 2) {
                        StringBuilder localStringBuilder = new StringBuilder("found anr process:");
                        localStringBuilder.append(info.pid);
                        return info;
                    }
                }
            }

            Utils.sleepQuietly(500L);
        } while (i++ < 20L);

        return null;
    }
}
