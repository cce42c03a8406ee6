package com.netease.nis.bugrpt.crash.anr;

/**
 * Posted to the main looper by AnrWatchThread: counts one tick each time the main thread runs it.
 */
final class MainThreadTick implements Runnable {

    final AnrWatchThread owner;

    MainThreadTick(AnrWatchThread anrWatchThread) {
        owner = anrWatchThread;
    }

    public final void run() {
        // wraps to 0 at Integer.MAX_VALUE instead of overflowing
        owner.tickCount = (owner.tickCount + 1) % Integer.MAX_VALUE;
    }
}
