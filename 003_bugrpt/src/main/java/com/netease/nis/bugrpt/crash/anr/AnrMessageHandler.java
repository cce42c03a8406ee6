package com.netease.nis.bugrpt.crash.anr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler of the anr_monitor looper: passes changed trace files (what ANR_MESSAGE, obj = path) to
 * AnrMonitor.handleTraceFile.
 */
final class AnrMessageHandler extends Handler {

    final AnrMonitor owner;

    AnrMessageHandler(AnrMonitor anrMonitor, Looper looper) {
        super(looper);
        owner = anrMonitor;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == AnrMonitor.ANR_MESSAGE) {
            owner.handleTraceFile((String) message.obj);
        }
        super.handleMessage(message);
    }
}
