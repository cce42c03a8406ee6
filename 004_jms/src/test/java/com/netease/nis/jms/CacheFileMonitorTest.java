/*
 * Checks that when the cache file monitor cuts the cache file, it removes only what it loaded and
 * keeps a line appended in the meantime. The test holds the producer's writeLocker monitor itself,
 * sends one message, and waits until a thread running CacheFileMonitorThread code is BLOCKED.
 * While that thread is held, a second line is appended. Once the lock is released, the monitor
 * must finish its cut and return to a timed wait, with only the appended line left in the file.
 */
package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** No broker, a queue of two: the monitor loads the cache file and cuts what it loaded. */
public class CacheFileMonitorTest {

    @Test
    public void aLineAppendedWhileTheMonitorWaitsToCutTheFileStaysInIt() throws Exception {
        File cache = new File("target/overflow-cache.txt");
        Files.writeString(cache.toPath(), "{\"cached\":1}" + System.lineSeparator());
        System.setProperty("antispam.jms.configuration", "/overflow.properties");
        AntispamProducer producer = AntispamProducer.getInstance();
        Field lockField = AntispamProducer.class.getDeclaredField("writeLocker");
        lockField.setAccessible(true);
        // This is the same lock object the producer synchronizes on, so holding it here stalls the
        // monitor at a point the test controls.
        Object writeLocker = lockField.get(producer);

        Thread monitor;
        synchronized (writeLocker) {
            producer.send("{\"live\":1}");
            monitor = awaitMonitor(Thread.State.BLOCKED);
            // The line is appended after the monitor has already loaded the first line but before
            // it can cut the file. This is the race the test pins down.
            Files.writeString(cache.toPath(), "{\"cached\":2}" + System.lineSeparator(), StandardOpenOption.APPEND);
        }
        // TIMED_WAITING shows the monitor has left the locked section, so the file is no longer
        // being changed when it is read.
        awaitState(monitor, Thread.State.TIMED_WAITING);

        assertEquals("{\"cached\":2}" + System.lineSeparator(), Files.readString(cache.toPath()));
    }

    private static Thread awaitMonitor(Thread.State state) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = thread.getStackTrace();
                // Only the top frame is checked, so the thread matches only while it is blocked
                // directly inside a CacheFileMonitorThread method.
                if (stack.length > 0 && stack[0].getClassName().equals(CacheFileMonitorThread.class.getName())
                        && thread.getState() == state) {
                    return thread;
                }
            }
            // The loop allows 500 rounds of 10 ms, roughly 5 seconds, before failing. awaitState
            // uses the same limit.
            Thread.sleep(10);
        }
        throw new AssertionError("the monitor never reached " + state);
    }

    private static void awaitState(Thread thread, Thread.State state) throws Exception {
        for (int i = 0; i < 500 && thread.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, thread.getState());
    }
}
