/*
 * Gathers diagnostic text for a crash report: a JSON array of each live thread's stack and the
 * tail of this app's logcat output. Both paths cap their output size. When an error stops them,
 * both return what was collected so far.
 */
package com.netease.nis.bugrpt.util;

import android.content.Context;

import com.netease.nis.bugrpt.CrashHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogCollector {
	
	private final static int maxStackLength = 15000;//each stack printing
	private final static int maxTotalLength = 250000;//total stack info
	private final static int maxThreadCount = 100;
	private final static int maxLogLength = 25000;
	
	/**
	 * get stack trace of all threads
	 * @return Json array of threads 
	 */
	@SuppressWarnings("deprecation")
	public static JSONArray getAllThreadStacks() {
		// Threads with no frames are skipped; each entry holds the thread id, name and frames
		// joined by newlines.
		JSONArray stacks = new JSONArray();
		Map<Thread, StackTraceElement[]> allThreadStacks = Thread
				.getAllStackTraces();
		if (allThreadStacks == null) {
			return stacks;
		}
		try {
			int threadIndex = 0;
			int totalLength = 0;
			for (Map.Entry<Thread, StackTraceElement[]> entry : allThreadStacks
					.entrySet()) {
				StackTraceElement[] frames = entry.getValue();
				if (frames == null || frames.length == 0) {
					continue;
				}
				JSONObject threadStack = new JSONObject();
				StringBuffer threadStackInfo = new StringBuffer();
				for (StackTraceElement stackTraceElement : frames) {
					// The length is checked before appending, so a stack can exceed 15000 chars by
					// one frame plus the truncation marker.
					if (threadStackInfo.length() >= maxStackLength) {
						threadStackInfo
								.append("\n[Stack is too long,has been truncated!]");
						break;
					}
					threadStackInfo.append(stackTraceElement.toString());
					threadStackInfo.append("\n");
				}
				threadStack.put("id", entry.getKey().getId());
				threadStack.put("name", entry.getKey().getName());
				threadStack.put("stack", threadStackInfo.toString());
				totalLength += threadStackInfo.length();
				threadIndex++;
				stacks.put(threadStack);

				// The thread that crosses a cap is still included, so the array stops at 100
				// entries or just past 250000 total chars.
				if (totalLength >= maxTotalLength
						|| threadIndex >= maxThreadCount) {
					break;
				}
			}
		} catch (Exception e) {
			CrashHandler.leaveBreadcrumb("getAllThreadStack:" + e.toString());
		}

		return stacks;
	}
	
	/**
	 * get user log cat
	 */
	public static String getLogcat(Context context) {
		// With -d, logcat dumps the current buffer and exits, so readLine reaches the end of the
		// stream. threadtime lines start with a date, which trimLogHeader relies on.
		String[] logcatArgs = new String[] { "logcat", "-d", "-v", "threadtime" };
		Process logcatProc = null;
		StringBuilder log = new StringBuilder();
		try {
			String ourPid = String.valueOf(android.os.Process.myPid());
			String ourTag = "";
			if (context != null) {
				ourTag = context.getPackageName();
			}

			logcatProc = Runtime.getRuntime().exec(logcatArgs);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					logcatProc.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				// A line is kept if it contains this process id or the package name; with a null
				// context the name is empty, and an empty filter matches every line.
				if (!matchesFilter(line, ourPid) && !matchesFilter(line, ourTag)) {
					continue;
				}
				
				log.append(line).append("\n");
				if (log.length() > maxLogLength) {
					// Dropping text from the front keeps only the newest 25000 chars, which can
					// cut the first line in half.
					log.delete(0, log.length() - maxLogLength);
				}

			}
			reader.close();
			return trimLogHeader(log.toString());
		} catch (Throwable ex) {
            // On error the partial log is returned untrimmed, with the error text appended.
            return log.append("\n[error:").append(ex.toString()).append("]").toString();
		} finally {
			if (logcatProc != null) {
				try {
					logcatProc.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					logcatProc.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					logcatProc.getErrorStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static boolean matchesFilter(String line, String filter) {
		if (!filter.equals("") && !line.contains(filter)) {
			return false;
		}
		return true;
	}
	
	private static String trimLogHeader(String log){
		if(log.length() < 6)
			return "";
		// A first line starting like "01-23 " (a dash at index 2 and a space at index 5) is a
		// whole threadtime line and is kept. Otherwise the text up to the first newline is dropped
		// as a partial line. Output shorter than 6 chars becomes "".
		if(log.charAt(2) == '-' && log.charAt(5) == ' ')
			return log;
	
		int idx = log.indexOf('\n');
        if(idx == -1)
        	return log;
        else
        	return log.substring(idx+1);
	}

}
