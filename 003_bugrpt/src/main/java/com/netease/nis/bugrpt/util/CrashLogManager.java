/*
 * Holds one process-wide instance that writes crash logs into a directory, one file per save, and
 * later hands that directory to a CachedLogUploader after a configurable delay. A single lock
 * serializes saveLog and readFile, so reads through readFile never overlap writes through saveLog.
 * The delay is kept in milliseconds but set and read in whole seconds.
 */
package com.netease.nis.bugrpt.util;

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

// This class manages the cached log.
public final class CrashLogManager {

    private static CrashLogManager instance = null;

    private ReentrantLock lock = new ReentrantLock();

    /**
     * Defaults to 20 seconds; setDelaySeconds(5) stores 5000, and getDelaySeconds returns 5 again.
     */
    private long delayMillis = 20 * 1000;

    private CrashLogManager() {
    }

    public static synchronized CrashLogManager getInstance() {
        if (instance == null) {
            instance = new CrashLogManager();
        }

        return instance;
    }

    public void setDelaySeconds(long delaySeconds) {
        delayMillis = delaySeconds * 1000;
    }

    public long getDelaySeconds() {
        return delayMillis / 1000;
    }

    /**
     * Does nothing when the directory is missing. Otherwise each call makes a new one-thread
     * scheduler that runs the uploader once after the current delay.
     */
    public void scheduleUpload(String path) {

        if (!Utils.fileExists(path)) {
            return;
        }

        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

        CachedLogUploader uploader = new CachedLogUploader(this, path);

        scheduledExecutor.schedule(uploader, delayMillis, TimeUnit.MILLISECONDS);
        // the scheduled upload still runs; the thread ends after it
        scheduledExecutor.shutdown();
    }

    String readFile(String fileName) {
        BufferedReader reader = null;
        StringBuffer data = new StringBuffer();
        String tempText;
        try {
            lock.lock();
            reader = new BufferedReader(new FileReader(fileName));

            while ((tempText = reader.readLine()) != null) {
                // Every line gets a newline appended, so line endings come back as \n, and the
                // text of a non-empty file always ends with one.
                data.append(tempText + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a log read only in part is no log: the caller keeps the file
            return null;
        } finally {
            lock.unlock();
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data.toString();
    }

    /**
     * Writes logData into path/log<millis>, creating the last directory level if needed, and
     * returns true only after the write and flush succeed. A null or empty path, or empty data, is
     * refused with false; null data throws.
     */
    public boolean saveLog(String logData, String path) {
        if (path == null || path.equals("") || logData.equals("")) {
            return false;
        }

        File logDir = new File(path);

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        boolean saved = false;
        long timeStamp = System.currentTimeMillis();

        StringBuffer builder = new StringBuffer();

        builder.append(path)
                .append(File.separator)
                .append("log")
                .append(timeStamp);

        BufferedWriter writer = null;
        try {
            lock.lock();
            File logFile = new File(builder.toString());
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            writer = new BufferedWriter(new FileWriter(logFile, false));
            writer.write(logData);
            writer.newLine();

            writer.flush();

            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            try {
                if (null != writer) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saved;
    }
}
