/*
 * The watchdog posts this to the main looper, and each run bumps the shared tick count, wrapping
 * before it overflows.
 */
package com.netease.nis.bugrpt;

final class TickRunnable implements Runnable
{
    final AnrWatchdogThread owner;

    TickRunnable(AnrWatchdogThread anrWatchThread)
    {
        owner = anrWatchThread;
    }

    public final void run() {
        owner.tickCount = (owner.tickCount + 1) % Integer.MAX_VALUE;
    }
}
