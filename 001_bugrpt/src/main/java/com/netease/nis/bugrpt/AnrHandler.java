package com.netease.nis.bugrpt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * handler for monitor thread. passes changed trace files to handleTraceFile.
 *
 */
final class AnrHandler extends Handler
{
    final AnrMonitor owner;

    public AnrHandler(AnrMonitor anrMonitor, Looper looper)
    {
        super(looper);
        owner = anrMonitor;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // obj holds the trace path. Runs on the monitor looper.
        if (message.what == AnrMonitor.MSG_TRACE_CHANGED) {
            String traceFile = (String)message.obj;
            owner.handleTraceFile(traceFile);
        }

        super.handleMessage(message);
    }
}
