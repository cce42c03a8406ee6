/*
 * Polls the cache file every 30 seconds and moves its lines back into the sender's queue, then
 * empties the file. Before queuing each line it checks the queue size, and at 80% of
 * maxMemoryCacheCount it waits on the notifier lock until the sender signals that the queue has
 * drained. It rewrites the file under the producer's write lock, so the producer's appends and
 * this truncation do not interleave.
 */
package com.netease.nis.jms;

import com.netease.nis.jms.util.JMSConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * 定时检测文件，将文件中的缓存加载到内存中
 */
class CacheFileMonitorThread extends Thread {

    private final static Logger logger = Logger.getLogger(CacheFileMonitorThread.class);
    private static final long FILE_MONITOR_INTERVAL = 30 * 1000; // 30 seconds
    private String cacheFilePath = JMSConfigManager.getInstance().getCacheFilePath();
    private int maxMemoryCacheCount = JMSConfigManager.getInstance().getMaxMemoryCacheCount();

    private BlockingQueue<String> queue = null;
    private Object notifier = null;
    private Object writeLocker = null;

    public CacheFileMonitorThread(BlockingQueue<String> queue, Object notifier, Object writeLocker) {
        super.setDaemon(true);
        super.setName("jms-monitor-thread");
        this.queue = queue;
        this.notifier = notifier;
        this.writeLocker = writeLocker;
    }

    @Override
    public void run() {
        // 检测文件是否已有缓存记录。如果有，则加载到内存里。
        while (true) {
            BufferedReader reader = null;
            try {
                File f = new File(cacheFilePath);
                // A missing or zero-length file goes straight to the sleep in the finally block.
                if (f.exists() && f.length() > 0) {
                    reader = new BufferedReader(new FileReader(f));
                    boolean isFileEmpty = true;
                    String line = null;
                    int count = 0;
                    while ((line = reader.readLine()) != null) {
                        isFileEmpty = false;
                        // With the default count of 1000 the threshold is 800.0, so loading pauses
                        // once 800 messages are queued.
                        if (queue.size() >= maxMemoryCacheCount * 0.8) {
                            logger.info(count + " lines of data loaded from cache file. queue is busy, wait for signal...");
                            // wait until the sender thread signals that the queue has drained
                            synchronized (notifier) {
                                // wait() releases the notifier lock while it is blocked, which
                                // lets the sender take the lock to call notifyAll().
                                notifier.wait();
                            }
                        }
                        // put() waits for room, so each line read is in the queue before the file
                        // is cut.
                        queue.put(line);
                        count++;
                    }
                    logger.info(count + " lines of data loaded from cache file.");

                    // clear file once its content is loaded
                    if (!isFileEmpty) {
                        synchronized (writeLocker) {
                            // lines the producer appended after the reading ended stay in the file
                            StringBuilder rest = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                rest.append(line).append(System.lineSeparator());
                            }
                            logger.info("file is empty, clearing the file ... ");
                            // Opening a PrintWriter on the path truncates the file, and writing
                            // back the collected rest leaves only the lines that were not loaded.
                            PrintWriter writer = new PrintWriter(cacheFilePath);
                            writer.write(rest.toString());
                            writer.flush();
                            MiscUtils.closeQuietly(writer);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, an interrupted wait included, is logged, and the loop goes on after
                // the sleep.
                logger.error(e);
            } finally {
                MiscUtils.closeQuietly(reader);
                // Runs after every pass, whether or not anything was loaded, so checks are at
                // least 30 seconds apart.
                MiscUtils.sleepQuietly(FILE_MONITOR_INTERVAL);
            }
        }
    }
}
