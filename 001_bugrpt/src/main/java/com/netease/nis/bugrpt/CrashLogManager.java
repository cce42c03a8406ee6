/*
 * Process-wide singleton that writes crash text to timestamped files in a log directory and, after
 * a delay, hands that directory to a LogCleanupThread that uploads and deletes the files. readFile
 * and writeLog take the same ReentrantLock, so a cleanup read never overlaps a write. readFile
 * returns null on failure and writeLog returns false, which leaves those files in place for a
 * later pass.
 */
package com.netease.nis.bugrpt;

import com.netease.nis.bugrpt.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * log writer, cleanup, upload.
 *
 */
public final class CrashLogManager
{
    /**
     * Guards every read and write of log files made through this manager.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Delay before a scheduled cleanup pass, 20 s by default; setDelay takes seconds, so 30
     * becomes 30000.
     */
    long delayMs = 20000;
    private static CrashLogManager instance = null;

    private CrashLogManager()
    {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CrashLogManager getInstance()
    {
        if (instance == null) {
            instance = new CrashLogManager();
        }

        return instance;
    }

    private void setDelay(long seconds)
    {
        delayMs = (seconds * 1000L);
    }

    /**
     * clean up log directory files.
     */
    private void scheduleCleanup(String dir) {
        if (Utils.fileExists(dir)) {
            // Each call makes its own single-thread scheduler, which runs exactly one delayed
            // cleanup pass.
            ScheduledExecutorService cleanupScheduler = Executors.newScheduledThreadPool(1);
            cleanupScheduler.schedule(
                    new LogCleanupThread(this, dir),
                    delayMs,
                    TimeUnit.MILLISECONDS);
            // the scheduled pass still runs; the thread ends after it
            cleanupScheduler.shutdown();
        }
    }

    /**
     * Holds the same lock as writeLog, so a log is never read while half written. On IOException
     * it returns null, so that the caller keeps the file.
     */
    final String readFile(String fileName)
    {
        StringBuffer data = new StringBuffer();
        BufferedReader reader = null;
        try {
            lock.lock();
            reader = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = reader.readLine()) != null) {
                data.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still unlocks and closes the reader before this null is returned.
            return null;
        } finally {
            lock.unlock();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data.toString();
    }

    /**
     * writes crash report to a file.
     * @param logData crash stack/msg
     * @param dir directory to save log
     */
    public final boolean writeLog(String logData, String dir)
    {
        boolean saved = false;
        // A null or empty directory, or empty log text, writes nothing and reports false.
        if ((dir == null) || (dir.equals("")) || (logData.equals(""))) {
            return false;
        }

        File logDir = new File(dir);
        if (!logDir.exists()) {
            // mkdir creates only the last directory level; if it fails, file creation below throws
            // and writeLog returns false.
            logDir.mkdir();
        }

        long timeStamp = System.currentTimeMillis();
        StringBuffer logPath = new StringBuffer();
        // For example, dir /x/logs gives /x/logs/log12345, where 12345 is the millisecond
        // timestamp; a second write in the same millisecond reuses the name and replaces the file.
        logPath.append(dir).append(File.separator).append("log").append(timeStamp);

        BufferedWriter writer = null;
        try {
            lock.lock();
            File logFile = new File(logPath.toString());
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // Opened with append set to false, so any earlier content of the file is overwritten.
            writer = new BufferedWriter(new FileWriter(logFile, false));
            writer.write(logData);
            writer.newLine();
            writer.flush();
            // Set only after the write and flush complete without an IOException.
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return saved;
    }
}
