/*
 * Uploads cached crash logs from one directory as crash-type records. Each file is deleted once it
 * is sent or once it proves too large, and the run stops at the first failed upload or after ten
 * successful ones. CrashLogManager schedules this uploader and supplies readFile, which shares
 * that manager's lock with log writing.
 */
package com.netease.nis.bugrpt.util;

import com.netease.nis.bugrpt.CrashHandler;

import java.io.File;

public final class CachedLogUploader extends Thread {

    private static final int MAX_UPLOAD_COUNT = 10;
    private static final int MAX_LOG_SIZE = 200 * 1024;
    private String path;
    final CrashLogManager manager;

    public CachedLogUploader(CrashLogManager manager, String logPath) {
        this.manager = manager;
        path = logPath;
    }

    @Override
    public void run() {

        int currentUploadCount = 0;

        try {
            File directory = new File(path);
            File[] fileList = directory.listFiles();

            if (null == fileList || fileList.length <= 0) {
                return;
            }

            for (File file : fileList) {
                if (file.isFile()) {
                    String logPath = file.getAbsolutePath();

                    String logData = manager.readFile(logPath);
                    if (logData == null) {
                        continue;
                    }

                    // The limit counts characters of the read text, not bytes: a log of 204800
                    // characters or more is deleted unsent.
                    if (logData.length() < MAX_LOG_SIZE) {
                        boolean postSucceed = CrashUploader.uploadData(logData,
                                CrashHandler.LOGTYPE_CRASH, true);

                        // Returning here keeps the failed file and every file not yet reached for
                        // a later run.
                        if (!postSucceed) {
                            return;
                        }

                        file.delete();

                        if (++currentUploadCount >= MAX_UPLOAD_COUNT) {
                            return;
                        }
                    } else {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
