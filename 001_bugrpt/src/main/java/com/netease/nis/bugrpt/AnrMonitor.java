/*
 * Detects application-not-responding events from two sources, the trace-directory file observer
 * and the main-thread watchdog, which both call notifyTraceChanged. That call posts the trace path
 * to a dedicated looper thread, where handleTraceFile parses the first dump in the file and drops
 * any trace within 10 s of the last accepted one. It then polls the activity manager for a
 * not-responding process and, if that process is this one, builds a report from the main thread's
 * stack and passes it to CrashHandler. startMonitor must run first: until it creates the handler,
 * and again after stopMonitor clears it, notifications are dropped. lastAnrTime is the state
 * shared between successive traces.
 */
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
    /**
     * Needed by findAnrProcess to reach the activity manager; stopMonitor sets it back to null.
     */
    public Context context = null;
    public FileObserver fileObserver = null;
    /**
     * Time of the last accepted ANR in ms, 0 until the first one; handleTraceFile compares against
     * it to drop duplicates.
     */
    public long lastAnrTime = 0;

    /**
     * Looper thread that runs all trace parsing and process polling, so none of that work blocks
     * the caller that reported the change.
     */
    HandlerThread handlerThread = null;
    /**
     * Null before startMonitor and after stopMonitor; notifyTraceChanged checks it to decide
     * whether to post.
     */
    Handler handler = null;

    /**
     * When true, startMonitor also starts an AnrWatchdogThread alongside the file observer.
     */
    boolean watchdogEnabled = true;
    AnrWatchdogThread watchdogThread = null;

    /**
     * Message code that AnrHandler routes to handleTraceFile, with the trace path in obj.
     */
    static final int MSG_TRACE_CHANGED = 100;
    /**
     * Both the watched directory and the prefix for reported names; the trailing slash lets
     * AnrFileObserver append a bare file name.
     */
    static final String TRACE_DIR = "/data/anr/";

    public AnrMonitor(Context context)
    {
        this.context = context;
    }

    /**
     * Creates the observer, then the looper thread and its handler, and only then starts the
     * watchers. This order means a trace event never arrives while handler is still null
     * and gets dropped. After any throwable the observer reference is cleared.
     */
    private void startMonitor() {
        fileObserver = new AnrFileObserver(this, TRACE_DIR);

        try {
            // Parsing and the polling in findAnrProcess, up to about 10.5 s, run on this thread
            // rather than on the observer or watchdog threads.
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
     * Stops the observer, interrupts the watchdog and quits the looper, then clears handler and
     * context so that later notifications are ignored; any throwable is swallowed.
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
        }
    }

    /**
     * jumps to looper thread.
     */
    public final void notifyTraceChanged(String traceFile)
    {
        // Events that arrive while handler is null are silently dropped rather than queued.
        if (handler != null) {
            // obtainMessage fills in what and obj, and sendToTarget queues the message on the
            // monitor looper, so the calling observer or watchdog thread returns at once.
            handler.obtainMessage(MSG_TRACE_CHANGED, traceFile).sendToTarget();
        }
    }

    /**
     * upload anr.
     */
    protected final void handleTraceFile(String traceFile)
    {
        AnrInfo anrInfo = new AnrInfo(this);
        // A missing or unparseable trace returns here without touching lastAnrTime, so it does not
        // suppress the next trace.
        if (!AnrMonitor.parseTraceFile(traceFile, anrInfo)) {
            return;
        }

        long anrTime = anrInfo.time;
        // Falls back to the current time when the parsed time is 0, so the duplicate check below
        // still has a real value to compare.
        if (anrTime == 0) {
            anrTime = System.currentTimeMillis();
        }

        // Both the observer and the watchdog can report the same ANR, so a trace within 10 s of
        // the last accepted one is dropped. For example, lastAnrTime 50000 and anrTime 58000 differ
        // by 8000, which is under 10000, so it is skipped.
        if ((lastAnrTime != 0) && (10000L > Math.abs(lastAnrTime - anrTime))) {
            return;
        }

        // Recorded before the process lookup, so a second trace within 10 s is dropped even if
        // this one ends up not reported.
        lastAnrTime = anrTime;

        // May block this looper thread for about 10.5 s, and returns the first not-responding
        // process in the list, which can belong to another app.
        ActivityManager.ProcessErrorStateInfo anrProcess = AnrMonitor.findAnrProcess(context);

        if (anrProcess != null) {
            // Only an ANR in this very process is reported; an ANR in any other process is ignored
            // here.
            if (anrProcess.pid == android.os.Process.myPid()) {
                try {
                    // These stacks are captured now, at handling time; the stacks from the trace
                    // file go into the report separately through setAnrTrace.
                    JSONArray allThreads = LogCollector.getAllThreadStacks();

                    for (int k = 0; k < allThreads.length(); k++) {
                        JSONObject thread = (JSONObject) allThreads.get(k);
                        // Takes the first thread whose name starts with main, sends one report for
                        // it and returns; if no thread matches, nothing is sent.
                        if (thread.getString("name").startsWith("main")) {
                            String stack = thread.getString("stack");
                            StringBuilder message = new StringBuilder();
                            // For example, reason "Input dispatching timed out" and shortMsg "ANR"
                            // give the text "Input dispatching timed out:ANR" followed by a
                            // newline and the main stack.
                            message.append(extractReason(anrProcess));
                            message.append(":").append(anrProcess.shortMsg);
                            message.append("\n").append(stack);

                            CrashReportData report = new CrashReportData(message.toString()).setTag("java");
                            report.setExceptionType("anr");
                            String longMsg = anrProcess.longMsg;
                            if (longMsg != null) {
                                report.setAnrMessage(longMsg);
                            }
                            JSONArray threads = anrInfo.threads;
                            if (threads != null) {
                                report.setAnrTrace(threads);
                            }

                            report.setThreadInfo(allThreads);

                            CrashHandler.getInstance().asySendReportToServer(report);
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Reads lines until one fully matches any of the patterns, tried in the order given, and
     * returns that pattern and line; the lines before it are consumed, and null means end of
     * input. Because the reader only moves forward, successive calls walk through the file in
     * order.
     */
    private static Object[] matchFirstLine(BufferedReader reader, Pattern... patterns)
            throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            for (Pattern pattern : patterns) {
                // matches() needs the whole line to fit the pattern, not just a substring of it.
                if (pattern.matcher(line).matches()) {
                    return new Object[] {pattern, line };
                }
            }
        }
        return null;
    }

    /**
     * Reads the first dump: header, Cmd line, then thread blocks until the end marker. Returns
     * true only if both the header and the Cmd line are found, and only then are anrInfo's
     * fields set. Any exception, such as a bad date or number, gives false.
     */
    private static boolean parseTraceFile(String fileName, AnrInfo anrInfo) {
        boolean parsed = false;
        if (fileName == null) {
            return false;
        }

        File traceFile = new File(fileName);
        if (!traceFile.exists()) {
            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(traceFile));
            // The header looks like "----- pid 1234 at YYYY-MM-DD hh:mm:ss -----", with single
            // spaces between fields.
            Pattern headerPattern = Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
            Pattern endPattern = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
            // Group 1 captures the first non-space token after "Cmd line: ", for example
            // com.example.app.
            Pattern cmdPattern = Pattern.compile("Cmd\\sline:\\s(\\S+)");
            // Matches thread headers such as "main" prio=5 tid=1 Native, where the name is in
            // double quotes and the daemon word is optional.
            Pattern threadPattern = Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Object[] match = matchFirstLine(reader, headerPattern);
            if (match == null) {
                return false;
            }

            // Splitting on single spaces gives [-----, pid, 1234, at, date, time, -----], so index
            // 2 is the pid and indexes 4 and 5 form the timestamp.
            String[] headerFields = match[1].toString().split("\\s");
            long pid = Long.parseLong(headerFields[2]);
            long time = dateFormat.parse(headerFields[4] + " " + headerFields[5]).getTime();
            Object[] cmdLineMatch = matchFirstLine(reader, cmdPattern);
            if (cmdLineMatch != null) {
                Matcher cmdMatcher = cmdPattern.matcher(cmdLineMatch[1].toString());
                // The line already matched cmdPattern as a whole, so find() succeeds and group(1)
                // is present.
                cmdMatcher.find();
                String cmdLine = cmdMatcher.group(1);
                JSONArray threads = new JSONArray();
                // collect thread blocks until the end marker of this dump
                while ((match = matchFirstLine(reader, threadPattern, endPattern)) != null
                        && match[0] == threadPattern) {
                    String threadLine = match[1].toString();
                    Matcher nameMatcher = Pattern.compile("\".+\"").matcher(threadLine);
                    nameMatcher.find();
                    String threadName = nameMatcher.group();
                    // Strips the surrounding quotes, so "main" in quotes becomes main; the greedy
                    // .+ reaches the last quote on the line.
                    threadName = threadName.substring(1, threadName.length() - 1);
                    Matcher tidMatcher = Pattern.compile("tid=\\d+").matcher(threadLine);
                    tidMatcher.find();
                    String tid = tidMatcher.group();
                    // For example, tid=12 gives 12.
                    int id = Integer.parseInt(tid.substring(tid.indexOf("=") + 1));
                    // Consumes this thread's lines up to the next blank line, so the next
                    // matchFirstLine call starts after this block.
                    String stack = readStackBlock(reader);

                    JSONObject thread = new JSONObject();
                    thread.put("id", id);
                    thread.put("name", threadName);
                    thread.put("stack", stack);
                    threads.put(thread);
                }
                // Only reached once both the header and the Cmd line were found; until then
                // anrInfo keeps its constructor defaults.
                anrInfo.time = time;
                anrInfo.pid = pid;
                anrInfo.reason = cmdLine;
                anrInfo.threads = threads;
                parsed = true;
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return parsed;
    }

    /**
     * Collects lines, each followed by a newline, up to the first blank or whitespace-only line,
     * which is consumed but not kept; end of file also ends the block.
     */
    private static String readStackBlock(BufferedReader reader)
            throws IOException {
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() <= 0) {
                break;
            }
            buffer.append(line + "\n");
        }
        return buffer.toString();
    }

    /**
     * Example: a longMsg line "Reason: Input dispatching timed out (Waiting ...)" followed by a
     * newline yields "Input dispatching timed out (Waiting ...)", which the paren cut turns into
     * "Input dispatching timed out".
     */
    private static String extractReason(ActivityManager.ProcessErrorStateInfo errorInfo) {
        String reason = "";
        String longMsg = errorInfo.longMsg;
        if (longMsg != null) {
            int start = longMsg.indexOf("Reason: ");
            if (start != -1) {
                // The search needs a newline after the Reason text; without one, reason stays
                // empty and shortMsg is used instead.
                int end = longMsg.indexOf("\n", start + 1);
                if (end != -1) {
                    reason = longMsg.substring(start + "Reason: ".length(), end);
                }
            }
        }

        if (reason.equals("")) {
            reason = errorInfo.shortMsg;
        }

        // Keeps only the text before the first "(", trimmed, so per-event detail in parentheses is
        // dropped.
        int paren = reason.indexOf("(");
        if (paren != -1) {
            reason = reason.substring(0, paren).trim();
        }

        return reason;
    }

    /**
     * The system may not list the ANR yet when the trace is written, so this polls. The body runs
     * 21 times (checks attempts = 0..20) with a 500 ms sleep each, about 10.5 s at most.
     */
    private static ActivityManager.ProcessErrorStateInfo findAnrProcess(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int attempts = 0;

        do {
            List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();
            if (processes != null) {
                for (ActivityManager.ProcessErrorStateInfo info : processes) {
                    // The first entry in the not-responding state wins, whichever process it
                    // belongs to.
                    if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return info;
                    }
                }
            }

            Utils.sleepQuietly(500L);
        } while (attempts++ < 20);

        return null;
    }
}
