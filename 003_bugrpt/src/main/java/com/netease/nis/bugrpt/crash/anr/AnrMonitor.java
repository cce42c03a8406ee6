/*
 * Detects when this process stops responding and reports it. Trace paths come from two places: a
 * FileObserver on /data/anr/ and, when enabled, an AnrWatchThread that watches the main thread.
 * postTraceFile queues each path as a message for an AnrMessageHandler on the "anr_monitor"
 * HandlerThread. handleTraceFile parses the dump and skips dumps for other pids or within 10 s of
 * the last one. It then waits for ActivityManager to list a not-responding process matching this
 * pid, and sends a report built from the live main-thread stack. startMonitor must run first,
 * since postTraceFile does nothing while handler is null.
 */
package com.netease.nis.bugrpt.crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.netease.nis.bugrpt.CrashHandler;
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

public final class AnrMonitor
{
  static final String ANR_DIR = "/data/anr/";
  static final int ANR_MESSAGE = 100;
  public Context context = null;
  public FileObserver traceObserver = null;
  /**
   * Time in ms of the last ANR accepted for reporting, or 0 before the first one.
   */
  public long lastAnrTime = 0;

  private HandlerThread monitorThread = null;
  private Handler handler = null;
  private boolean enabled = true;
  private AnrWatchThread watchThread = null;

  public AnrMonitor(Context context)
  {
    this.context = context;
  }

  public void startMonitor()
  {
    // The observer is created outside the try. A failure inside it clears the field, so
    // stopMonitor will not try to stop it.
    this.traceObserver = new TraceFileObserver(this, ANR_DIR);
    try
    {
      this.monitorThread = new HandlerThread("anr_monitor");
      this.monitorThread.start();
      this.handler = new AnrMessageHandler(this, this.monitorThread.getLooper());

      if (this.enabled)
      {
        this.watchThread = new AnrWatchThread(this);
        this.watchThread.start();
      }

      if (this.traceObserver != null)
        this.traceObserver.startWatching();
    }
    catch (Throwable throwable)
    {
      this.traceObserver = null;
    }
  }

  /**
   * Teardown runs in a fixed order and swallows every exception. If monitorThread is null, the
   * quit call throws, so handler and context are left as they are.
   */
  private void stopMonitor()
  {
    try
    {
      if (this.traceObserver != null)
      {
        this.traceObserver.stopWatching();
        this.traceObserver = null;
      }
      if (this.watchThread != null)
        this.watchThread.interrupt();
      this.monitorThread.quit();
      this.monitorThread = null;
      this.handler = null;
      this.context = null;
    }
    catch (Throwable throwable)
    {
    }
  }

  /**
   * This is a no-op before startMonitor or after stopMonitor, because handler is null then.
   */
  public void postTraceFile(String traceFile)
  {
    if (this.handler != null)
    {
      Message message = this.handler.obtainMessage(ANR_MESSAGE, traceFile);
      message.sendToTarget();
    }
  }

  protected void handleTraceFile(String traceFile)
  {
    ActivityManager.ProcessErrorStateInfo errorInfo = null;
    AnrTraceResult traceResult = new AnrTraceResult(this);

    if (!parseTraceFile(traceFile, traceResult))
      return;

    long anrTime = traceResult.time;

    if (anrTime == 0L)
      anrTime = System.currentTimeMillis();

    // ignore an ANR reported within 10 seconds of the previous one
    if ((this.lastAnrTime != 0L) && (Math.abs(this.lastAnrTime - anrTime) < 10000L))
      return;

    // This is stored before the process check. A dump that is later dropped because no matching
    // process is found still blocks the next 10 s.
    this.lastAnrTime = anrTime;

    // This blocks the monitor thread for up to about 10.5 s while it polls the system.
    errorInfo = findAnrProcess(this.context);

    if (errorInfo != null)
    {
      // Only the first NOT_RESPONDING entry is checked. If it belongs to another process, nothing
      // is reported.
      if (errorInfo.pid != Process.myPid())
        return;
    }
    else
      return;

    try
    {
      // The stacks are taken live at this point, not read from the dump. The first thread whose
      // name starts with "main" supplies the report text, for example "Input dispatching timed
      // out:<shortMsg>\n<stack>".
      JSONArray threadStacks = LogCollector.getAllThreadStacks();

      for (int i = 0; i < threadStacks.length(); i++)
      {
        JSONObject thread = (JSONObject)threadStacks.get(i);
        if (thread.getString("name").startsWith("main"))
        {
          String stack = thread.getString("stack");
          String reason = extractReason(errorInfo);
          StringBuilder message = new StringBuilder().append(reason).append(":").append(errorInfo.shortMsg).append("\n").append(stack);
          CrashReportData reportData = new CrashReportData(message.toString()).setTag("java").setExceptionType("anr").setAnrMessage(errorInfo.longMsg).setAnrTrace(traceResult.threads).setThreadInfo(threadStacks);

          CrashHandler.getInstance().asySendReportToServer(reportData);
          return;
        }
      }
    }
    catch (JSONException e)
    {
      // A malformed thread entry drops the report silently.
      return;
    }
  }

  /**
   * Reads and consumes lines until one fully matches any pattern, tried in array order. It returns
   * {pattern, line}, or null at end of file.
   */
  private static Object[] matchLine(BufferedReader reader, Pattern[] patterns) throws IOException
  {
    String line;

    while (true)
    {
      line = reader.readLine();

      if (line == null)
        break;

      for (Pattern pattern : patterns)
        if (pattern.matcher(line).matches())
          return new Object[]{pattern, line};
    }

    return null;
  }

  /**
   * Only the first "----- pid" section is read. result is filled only when the whole section
   * parses. Any exception, including a date parse failure, returns false.
   */
  private static boolean parseTraceFile( String fileName, AnrTraceResult result)
  {
    if (fileName == null)
      return false;

    File file = new File(fileName);

    if (!file.exists())
        return false;

    BufferedReader reader = null;

    try
    {
      reader = new BufferedReader(new FileReader(file));

      Pattern procPattern = Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
      Pattern endPattern = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
      Pattern cmdPattern = Pattern.compile("Cmd\\sline:\\s(\\S+)");
      Pattern thdPattern = Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

      Object[] procMatch = matchLine(reader, new Pattern[] { procPattern });

      if (procMatch == null)
        return false;

      // For "----- pid 1234 at D T -----", the whitespace split gives [2]="1234", [4]=D and [5]=T.
      String[] headerFields = procMatch[1].toString().split("\\s");
      long pid = Long.parseLong(headerFields[2]);

      // If the first section belongs to another process, parsing gives up, even when a later
      // section belongs to this one.
      if (pid != Process.myPid())
      {
        reader.close();
        return false;
      }

      long dumpTime = sdf.parse(headerFields[4] + " " + headerFields[5]).getTime();

      Object[] cmdArray = matchLine(reader, new Pattern[] { cmdPattern });

      if (cmdArray == null)
      {
        reader.close();

        return false;
      }

      // The earlier full match guarantees that find() succeeds. group(1) is the first non-space
      // token after "Cmd line: ".
      Matcher cmdMatcher = cmdPattern.matcher(cmdArray[1].toString());
      cmdMatcher.find();

      String cmdLine = cmdMatcher.group(1);

      JSONArray threads = new JSONArray();

      // read thread blocks until the end marker of this process section
      Pattern[] threadPatterns = { thdPattern, endPattern };
      Object[] threadMatch;
      while (true)
      {
        threadMatch = matchLine(reader, threadPatterns);
        if (threadMatch == null)
          break;

        // The end marker of the section ends the loop. End of file ends it as well, and the
        // threads read so far are kept.
        if (threadMatch[0] != thdPattern)
          break;
        String threadLine = threadMatch[1].toString();

        Matcher threadNameMatcher = Pattern.compile("\".+\"").matcher(threadLine);
        threadNameMatcher.find();
        String name = threadNameMatcher.group();

        // Drops the surrounding quotes. The greedy ".+" runs to the last quote on the line.
        name = name.substring(1, name.length() - 1);

        Matcher tidMatcher = Pattern.compile("tid=\\d+").matcher(threadLine);
        tidMatcher.find();
        String tid = tidMatcher.group();

        int id = Integer.parseInt(tid.substring(tid.indexOf("=") + 1));

        // Consumes the stack lines that follow the thread header, up to the separating blank line.
        String stack = readStackBlock(reader);

        JSONObject thread = new JSONObject();
        thread.put("id", id);
        thread.put("name", name);
        thread.put("stack", stack);
        threads.put(thread);
      }

      result.time = dumpTime;
      result.pid = pid;
      result.cmdLine = cmdLine;
      result.threads = threads;
      return true;
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (reader != null)
          reader.close();
      }
      catch (IOException closeException)
      {
        closeException.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Collects lines, each ending in "\n", until end of file or a whitespace-only line. That line is
   * consumed but not kept.
   */
  private static String readStackBlock(BufferedReader reader) throws IOException
  {
    StringBuffer buffer = new StringBuffer();

    String line;
    while (true)
    {
      line = reader.readLine();

      if (line == null)
        break;

      if (line.trim().length() <= 0)
        break;

      buffer.append(line + "\n");
    }

    return buffer.toString();
  }

  /**
   * For a longMsg holding "Reason: Input dispatching timed out (x)\n", the result is "Input
   * dispatching timed out". shortMsg is used when there is no "Reason: " line or no newline after
   * it, and it is cut at "(" in the same way.
   */
  private static String extractReason(ActivityManager.ProcessErrorStateInfo errorInfo)
  {
    String reason = "";
    String longMsg = errorInfo.longMsg;

    if (longMsg != null)
    {
      int i = longMsg.indexOf("Reason: ");
      if (i != -1)
      {
        int j = longMsg.indexOf("\n", i + 1);
        if (j != -1)
          reason = longMsg.substring(i + "Reason: ".length(), j);
      }
    }
    if (reason.equals(""))
      reason = errorInfo.shortMsg;

    int i = reason.indexOf("(");

    if (i != -1)
      reason = reason.substring(0, i).trim();

    return reason;
  }

  /**
   * The do-while polls while attempts runs from 0 to 20, so up to 21 polls with 500 ms sleeps in
   * between. It returns the first NOT_RESPONDING entry for any process, or null if there is no
   * context, no service, a timeout or an exception.
   */
  private static ActivityManager.ProcessErrorStateInfo findAnrProcess(Context context)
  {
    long attempts = 0L;

    try
    {
      if (context == null)
        return null;

      ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

      if (activityManager == null)
        return null;

      // poll until the system lists a process that is not responding
      do
      {
        List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();
        if (processes != null)
        {
          for (ActivityManager.ProcessErrorStateInfo errorInfo : processes)
          {
            if (errorInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING)
              return errorInfo;
          }
        }

        Utils.sleepQuietly(500L);
      }while (attempts++ < 20L);
    }
    catch (Exception e)
    {
    }

    return null;
  }
}
