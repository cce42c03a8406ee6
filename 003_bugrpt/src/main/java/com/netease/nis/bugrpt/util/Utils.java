/*
 * Gathers static helpers used across the reporter: network state, small file checks, thread names
 * read from /proc, stack traces as text, encryption of report data, a midnight-window test and
 * string truncation. Most helpers catch their own failures and fall back to false, an empty string
 * or an early return rather than throwing.
 */
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Utils {

    public static final long BYTES_PER_KB = 1024;

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when none does, when
     * the list is null, or when the lookup throws, for example without the network-state
     * permission.
     */
    public static boolean isNetworkAvailable(Context context) {

        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo[] infoList = conManager.getAllNetworkInfo();

            if (null != infoList) {
                for (int i = 0; i < infoList.length; ++i) {
                    // A single connected entry, of any network type, is enough.
                    if (infoList[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns the first line of the file, or an empty string when the file does not exist or
     * cannot be opened; the reader is closed either way.
     */
    private static String readFirstLine(String filename) {
        String data = "";
        BufferedReader reader = null;
        try {
            if (fileExists(filename)) {
                reader = new BufferedReader(new FileReader(filename));

                data += reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * A null name counts as missing rather than throwing.
     */
    public static boolean fileExists(String filename) {
        if (null == filename) {
            return false;
        }

        return new File(filename).exists();
    }

    private static String getThreadName(int tid) {
        String threadName = "";

        if (tid <= 0) {
            return threadName;
        }

        int pid = android.os.Process.myPid();

        if (pid == tid) {
            threadName = "main";
        } else {
            threadName = Utils.readFirstLine("/proc/" + pid + "/task/"
                    + tid + "/comm");
        }
        return threadName;
    }

    /**
     * Finds a thread's stack by name. The thread whose id equals the process id is named main, and
     * any other name is read from /proc/<pid>/task/<tid>/comm. Returns an empty string for a
     * non-positive id, an unreadable name or any exception.
     */
    public static String getThreadStack(int tid) {
        String strStack = "";
        try {
            String threadName = "";

            if (tid > 0) {
                int pid = android.os.Process.myPid();

                if (pid == tid) {
                    threadName = "main";
                } else {
                    threadName = Utils.readFirstLine("/proc/" + pid + "/task/"
                            + tid + "/comm");
                }
            }

            // Get all thread's stack. Return stack for designated thread.
            if (!threadName.equals("")) {
                JSONArray threads = LogCollector.getAllThreadStacks();

                // Each entry is a JSON object with name and stack. The loop does not stop at a
                // match, so when several names contain the wanted one, the last of them wins.
                for (int i = 0; i < threads.length(); ++i) {
                    JSONObject thread = (JSONObject) threads.get(i);
                    String name = thread.getString("name");

                    // Weak compare func.
                    if (name.contains(threadName)) {
                        strStack = thread.getString("stack");
                    }
                }
            }
        } catch (Exception e) {

        }
        return strStack;
    }

    /**
     * Prints the throwable's full trace into an in-memory writer and returns it as one string.
     */
    public static String stackTraceToString(Throwable thr) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // the trace already holds each cause, after "Caused by:"
        thr.printStackTrace(printWriter);

        printWriter.close();
        return writer.toString();
    }

    private static long getAvailableBytes(File file) throws IOException {
        long availableBytes = 0;
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                availableBytes = inputStream.available();
            }
        }
        return availableBytes;
    }

    private static boolean isFileAtLeastOneKb(String logPath) {
        boolean result = false;
        try {
            File file = new File(logPath);

            if (file.exists()) {
                long fileSize = Utils.getAvailableBytes(file);

                if (fileSize >= Utils.BYTES_PER_KB) {
                    result = true;
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns an empty string when encryption throws.
     */
    public static String encodeData(String rawData) {
        String encodedData = "";
        try {
            encodedData = CryptoUtils.encrypt(CryptoUtils.decodeKey(""), rawData);
        } catch (Exception e) {
        }

        return encodedData;
    }

    /**
     * True for null as well as for a zero-length string, so callers need no separate null check.
     */
    public static boolean isEmpty(String originData) {
        return originData == null || originData.length() == 0;
    }

    /**
     * Sleeps for interval milliseconds; an interrupt ends the sleep early and is only printed.
     */
    public static void sleepQuietly(long interval) {
        try {
            TimeUnit.MILLISECONDS.sleep(interval);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private static void decodeJsonArray(JSONArray array) {
        try {
            for (int i = 0, length = array.length(); i < length; i++) {
                Object value = array.get(i);

                if (value instanceof JSONObject) {
                    decodeJsonObject((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    decodeJsonArray((JSONArray) value);
                } else if (value instanceof String) {
                    new StringBuilder().append(value).append("(")
                            .append(((String) value).length())
                            .append(")");
                } else {
                    new StringBuilder("Unknown type:")
                            .append(value.getClass().getName());
                }
            }
        } catch (Exception e) {
            new StringBuilder("Exception in decodeJSONArray:")
                    .append(e.toString());
        }
    }

    private static void decodeJsonObject(JSONObject object) {
        try {
            Iterator iterator = object.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = object.get(key);

                if (value instanceof JSONObject) {
                    decodeJsonObject((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    decodeJsonArray((JSONArray) value);
                } else if (value instanceof String) {
                    new StringBuilder().append(key).append(":").append(value)
                            .append("(").append(((String) value).length())
                            .append(")");
                } else {
                    new StringBuilder("Unknown type:")
                            .append(value.getClass().getName());
                }
            }
        } catch (Exception e) {
            new StringBuilder("Exception in decodeJSONObject:")
                    .append(e.toString());
        }
    }


    /**
     * Local midnight comes from formatting today's date and parsing it back, which drops the time
     * of day in the default time zone. The test is strict at both ends: at 00:03:00, now is 180000
     * ms past midnight, under 300000, so the result is true; at exactly midnight or at 00:05:00 it
     * is false.
     */
    public static boolean isWithinFiveMinutesOfMidnight() {

        try {
            long now = System.currentTimeMillis();

            SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            long todayZero = today.parse(today.format(new Date())).getTime();

            return todayZero < now && now < todayZero + 60 * 5 * 1000;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Cuts input to its first length characters: truncate("abcdef", 3) gives "abc", while a
     * shorter input comes back whole; a null input throws.
     */
    public static String truncate(String input, int length) {
        String result = input;

        if (input.length() >= length) {
            result = result.substring(0, length);
        }

        return result;
    }

    private static StringBuilder buildLogPrefix() {
        StringBuilder strBuilder = new StringBuilder();
        String dateText = new SimpleDateFormat("").format(new Date());
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();

        strBuilder.append(dateText).append(" ").append(pid).append(" ")
                .append(tid);
        strBuilder.append(" I bugrpt:");
        return strBuilder;
    }
}
