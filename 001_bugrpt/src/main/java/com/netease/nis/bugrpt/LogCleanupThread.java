package com.netease.nis.bugrpt;

import java.io.File;

/**
 * cleaning thread for crash logs.
 *
 */
public final class LogCleanupThread extends Thread
{
    private static final int MAX_FILE_SIZE = 200 * 1024;

    /** max files post to server when scheduling a clean job **/
    private static final int MAX_FILES = 10;

    /** directory to clean **/
    private String dirPath;

    final CrashLogManager owner;

    public LogCleanupThread(CrashLogManager crashLogManager, String path) {
        owner = crashLogManager;
        dirPath = path;
    }

    /**
     * Uploads each regular file under 200 KiB and deletes it once posted. Larger files are deleted
     * without upload, and one that cannot be read is left for the next pass. It stops at the first
     * failed post, leaving the rest, or after MAX_FILES uploads. Any exception ends the pass quietly.
     */
    public final void run()
    {
        try
        {
            File[] files = new File(dirPath).listFiles();
            if ((files != null) && (files.length > 0)) {
                int uploadCount = 0;
                for (File file : files) {
                    if (file.isFile()) {
                        String logData = owner.readFile(file.getAbsolutePath());
                        if (logData == null) {
                            continue;
                        }
                        if (logData.length() >= MAX_FILE_SIZE) {
                            file.delete();
                        } else {
                            if (!CrashUploader.upload(logData, AppConfig.CRASH_LOG_TYPE, true))
                                break;
                            file.delete();
                            uploadCount++;
                            if (uploadCount >= MAX_FILES)
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
