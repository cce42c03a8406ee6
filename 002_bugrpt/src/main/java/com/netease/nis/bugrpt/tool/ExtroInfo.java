/*
 * Collects diagnostic text for a crash report: a JSON array with the id, name and stack of every
 * live thread that has frames, and this process's lines from the system log. Both results are
 * capped in size. Each thread's stack stops growing once it reaches 15000 characters, and the log
 * keeps only its newest 25000 characters. Failures are not thrown: thread collection leaves a
 * breadcrumb through CrashHandler and returns what it built, while log collection returns partial
 * text with an error marker.
 */
package com.netease.nis.bugrpt.tool;

import android.content.Context;
import android.util.Log;

import com.netease.nis.bugrpt.CrashHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtroInfo {

    /**
     * Soft cap on one thread's stack text, in characters.
     */
    private static final int maxStackSize = 15000;
    /**
     * When the log buffer passes this many characters it is trimmed from the front, so the newest
     * lines survive.
     */
    private static final int maxSysLogSize = 25000;

    public static JSONArray getAllThreadStack() {
        JSONArray retArray = new JSONArray();
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        if (allStackTraces == null) {
            return retArray;
        }
        Log.d("bugrpt", "totoal thread number:" + allStackTraces.size());
        try {
            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                StackTraceElement[] array = entry.getValue();
                // Threads with no frames produce no entry, so the array can hold fewer elements
                // than the map.
                if (array == null || array.length == 0) {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                // stack part
                StringBuffer sbStack = new StringBuffer("");
                int length = array.length;
                for (int i = 0; i < length; i++) {
                    StackTraceElement stackTraceElement = array[i];
                    // The check runs before each append, so text can pass the cap by one frame
                    // line. For example, 14990 characters plus a 60-character frame gives 15050,
                    // and the marker is added only if another frame follows.
                    if (sbStack.length() >= maxStackSize) {
                        sbStack.append("\n[Stack is too long,has been truncated!]");
                        break;
                    }
                    sbStack.append(stackTraceElement.toString());
                    sbStack.append("\n");
                }
                // add thread id
                jsonObject.put("id", entry.getKey().getId());
                // add thread name
                jsonObject.put("name", entry.getKey().getName());
                // add stack detail
                jsonObject.put("stack", sbStack.toString());
                retArray.put(jsonObject);
            }
        } catch (Exception e) {
            CrashHandler.leaveBreadcrumb("getAllThreadStack:" + e.toString());
        }
        return retArray;
    }

    /**
     * Dumps logcat once and keeps lines that contain this process's pid or package name. A
     * non-null exec is passed to logcat's -s option as a filter spec.
     */
    public static String getSyslog(Context ctx, String exec) {
        String[] cmdList;
        if (exec == null) {
            cmdList = new String[]{"logcat", "-d", "-v", "threadtime"};
        } else {
            cmdList = new String[]{"logcat", "-d", "-v", "threadtime", "-s", exec};
        }
        Process proc = null;
        StringBuilder strSysLog = new StringBuilder();
        try {
            int pid = android.os.Process.myPid();
            String strPid = "" + pid;
            String packageName = "";
            // With a null context the package name stays empty, and isLogContainsTag treats an
            // empty tag as a match, so every dumped line is kept.
            if (ctx != null) {
                packageName = ctx.getPackageName();
            }
            proc = Runtime.getRuntime().exec(cmdList);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            if (reader != null) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (isLogContainsTag(line, strPid) || isLogContainsTag(line, packageName)) {
                        strSysLog.append(line).append("\n");
                        // For example, a buffer that reaches 25040 characters loses its first 40,
                        // which can leave its first line partial.
                        if (strSysLog.length() > maxSysLogSize) {
                            strSysLog.delete(0, strSysLog.length() - maxSysLogSize);
                        }
                    }
                }
                reader.close();
            }
            // getFormatLog drops a first line that does not start in threadtime form, such as one
            // cut by the trim above.
            String retLog = getFormatLog(strSysLog.toString());
            return retLog;
        } catch (Throwable t) {
            return strSysLog.append("\n[error:" + t.toString() + "]").toString();
        } finally {
            // All three process streams are closed whichever way the try ended, so the child's
            // pipes are released.
            if (proc != null) {
                try {
                    proc.getOutputStream().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    proc.getInputStream().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    proc.getErrorStream().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static boolean isLogContainsTag(String line, String tag) {
        // An empty tag matches every line.
        return tag.equals("") || line.contains(tag);
    }

    /**
     * Threadtime lines begin with month-day, which puts '-' at index 2 and a space at index 5.
     */
    private static String getFormatLog(String strLog) {
        String fmtLog = strLog;
        // Text shorter than 6 characters cannot be checked at those indexes, so it becomes empty.
        if (fmtLog.length() < 6) {
            return "";
        }
        // If there isn't this kind of format,we will discard first line;
        if (fmtLog.charAt(2) == '-' && fmtLog.charAt(5) == ' ') {
            Log.d("bugrpt", "Log is valid");
        } else {
            int index = fmtLog.indexOf('\n');
            // With no newline, the single unmatched line is returned unchanged.
            if (index != -1) {
                return fmtLog.substring(index + 1);
            }
        }
        return fmtLog;
    }
}
