package com.netease.nis.bugrpt;

import java.io.File;

/**
 * cleaning thread for crash logs.
 *
 */
public final class LogCleanupThread extends Thread implements Runnable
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
            File[] arrayOfFile = new File(dirPath).listFiles();
            if ((arrayOfFile != null) && (arrayOfFile.length > 0)) {
                int i = 0;
                int i2 = arrayOfFile.length;
                for (int i1 = 0; ; i1++) {
                    if (i1 >= i2) {
                        break;
                    }
                    File localFile = arrayOfFile[i1];
                    if (localFile.isFile()) {
                        String str = localFile.getAbsolutePath();
                        str = owner.readFile(str);
                        if (str == null) {
                            continue;
                        }
                        if (str.length() >= MAX_FILE_SIZE) {
                            localFile.delete();
                        } else {
                            if (!CrashUploader.upload(str, AppConfig.CRASH_LOG_TYPE, true))
                                break;
                            localFile.delete();
                            i++;
                            if (i >= MAX_FILES)
                                break;
                        }
                    }
                }
            }
        } catch (Exception localException) {
        }
    }
}
