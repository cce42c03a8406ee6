/*
 * Stand-in for the maker's native crash catcher (com.netease.nis.crashreport), which is not served:
 * it keeps the directories it is given and catches no signals; the subclass's hooks stay as the
 * native side would call them.
 */
package com.netease.nis.crashreport;

import java.io.File;
import java.util.Map;

public abstract class BaseNdkHandler {

    protected String crashDir;
    protected String nativeLibDir;

    /** true: the crash text is not this SDK's, no report. */
    public abstract boolean interceptHandleException(String crashInfo);

    public abstract Map<String, String> buildCrashInfo(String crashInfo);

    public abstract Map<String, String> buildStartInfo();

    public void initialize(String crashDir, String nativeLibDir) {
        this.crashDir = crashDir;
        this.nativeLibDir = nativeLibDir;
        new File(crashDir).mkdirs();
    }
}
