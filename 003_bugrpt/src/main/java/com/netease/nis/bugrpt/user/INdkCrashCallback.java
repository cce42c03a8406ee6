package com.netease.nis.bugrpt.user;

/**
 * Called with the text of a native crash report after it was sent.
 */
public interface INdkCrashCallback {

    void uncaughtException(String crashInfo);
}
