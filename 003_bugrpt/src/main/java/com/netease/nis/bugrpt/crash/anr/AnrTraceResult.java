package com.netease.nis.bugrpt.crash.anr;

import org.json.JSONArray;

/**
 * What AnrMonitor parses from a trace file: dump time, pid, command line and the thread blocks.
 */
final class AnrTraceResult {

    long time = 0;
    long pid = 0;
    String cmdLine = "";
    JSONArray threads = new JSONArray();

    final AnrMonitor owner;

    AnrTraceResult(AnrMonitor anrMonitor) {
        owner = anrMonitor;
    }
}
