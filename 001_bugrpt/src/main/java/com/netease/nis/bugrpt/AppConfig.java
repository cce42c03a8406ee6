package com.netease.nis.bugrpt;

/**
 * Log types that CrashUploader.upload routes to the crash-log or the startup endpoint.
 */
final class AppConfig {

    static final int CRASH_LOG_TYPE = 0;
    static final int START_UP_TYPE = 1;
}
