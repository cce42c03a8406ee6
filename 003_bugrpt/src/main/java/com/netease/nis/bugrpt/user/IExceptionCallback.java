package com.netease.nis.bugrpt.user;

/**
 * Called with an uncaught exception after its report was sent, before the previous handler runs.
 */
public interface IExceptionCallback {

    void uncaughtException(Thread thread, Throwable exception);
}
