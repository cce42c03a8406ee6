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
    private ReentrantLock lock = new ReentrantLock();
    long delayMs = 20000;
    private static CrashLogManager instance = null;

    private CrashLogManager()
    {
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static synchronized CrashLogManager getInstance()
    {
        if (instance == null) {
            instance = new CrashLogManager();
        }

        return instance;
    }

    /**
     * Takes seconds; e.g. 20 gives the default of 20000 ms.
     */
    private void setDelay(long paramLong)
    {
        delayMs = (paramLong * 1000L);
    }

    /**
     * clean up log directory files.
     */
    private void scheduleCleanup(String dir) {
        // Schedules an upload and delete pass over dir after delayMs on a new single-thread
        // scheduler. Nothing is scheduled if dir is missing.
        if (Utils.fileExists(dir)) {
            ScheduledExecutorService cleanupScheduler = Executors.newScheduledThreadPool(1);
            cleanupScheduler.schedule(
                    new LogCleanupThread(this, dir),
                    delayMs,
                    TimeUnit.MILLISECONDS);
            // the scheduled pass still runs; the thread ends after it
            cleanupScheduler.shutdown();
        } else {
            StringBuilder str = new StringBuilder("checkCrashLog:");
            str.append(dir).append(" not exists");
        }
    }

    /**
     * Holds the same lock as writeLog, so a log is never read while half written. On IOException
     * it returns null, so that the caller keeps the file.
     */
    final String readFile(String paramString)
    {
        StringBuffer localStringBuffer = new StringBuffer();
        BufferedReader localBufferedReader = null;
        try {
            lock.lock();
            localBufferedReader = new BufferedReader(new FileReader(paramString));
            while ((paramString = localBufferedReader.readLine()) != null) {
                localStringBuffer.append(paramString + "\n");
            }
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            return null;
        } finally {
            lock.unlock();
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException localIOException1) {
                    localIOException1.printStackTrace();
                }
            }
        }

        return localStringBuffer.toString();
    }

    /**
     * writes crash report to a file.
     * @param paramString crash stack/msg
     * @param dir directory to save log
     */
    public final boolean writeLog(String paramString, String dir)
    {
        boolean bool = false;
        // An empty dir or empty text writes nothing and returns false.
        if ((dir == null) || (dir.equals("")) || (paramString.equals(""))) {
            return false;
        }

        File localFile = new File(dir);
        if (!localFile.exists()) {
            // mkdir creates only the last directory level.
            localFile.mkdir();
        }

        long l = System.currentTimeMillis();
        StringBuffer localStringBuffer = new StringBuffer();
        // The file name is "log" followed by the current time in milliseconds, e.g. log12345. The
        // file is overwritten, not appended to.
        localStringBuffer.append(dir).append(File.separator).append("log").append(Long.valueOf(l).toString());

        BufferedWriter localBufferedWriter = null;
        try {
            lock.lock();
            localFile = new File(localStringBuffer.toString());
            if (!localFile.exists()) {
                localFile.createNewFile();
            }

            localBufferedWriter = new BufferedWriter(new FileWriter(localFile, false));
            localBufferedWriter.write(paramString);
            localBufferedWriter.newLine();
            localBufferedWriter.flush();
            bool = true;
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        } finally {
            lock.unlock();
            if (localBufferedWriter != null) {
                try {
                    localBufferedWriter.close();
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }
        }

        return bool;
    }
}
