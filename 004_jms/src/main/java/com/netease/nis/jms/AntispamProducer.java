/*
 * Accepts JSON strings from callers and hands them to a background JMS sender through a bounded
 * in-memory queue. When the queue is full and file caching is configured, a message spills to a
 * local cache file instead. The first send starts the sender and, when file caching is enabled, a
 * cache file monitor that later feeds spilled lines back into the same queue. The queue, the
 * notifier lock and the write lock are shared with those two workers. close() has an effect only
 * after a send has started the workers, and from then on sends are refused.
 */
package com.netease.nis.jms;

import com.netease.nis.jms.util.JMSConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * 消息生产者。需要服务器安装jms来支持
 */
public class AntispamProducer {

    private final static Logger logger = Logger.getLogger(AntispamProducer.class);
    private final static String lineSeparator = System.getProperty("line.separator");
    /**
     * Created eagerly at class load, but its workers are started only by the first send.
     */
    private static AntispamProducer singleton = new AntispamProducer();
    /**
     * volatile so that the unsynchronized check in send() sees the flag set inside the
     * synchronized init().
     */
    private volatile boolean inited = false;
    /**
     * Set only by close() after a successful init, and from then on send() drops every message.
     */
    private volatile boolean closed = false;

    private BlockingQueue<String> queue = null;
    private ExecutorService pool = null;
    /**
     * Shared with the sender thread, which calls notifyAll() on it when the queue has drained.
     */
    private Object notifier = new Object(); // cacheFileMonitor会在这个锁上等待。
    /**
     * Held while appending to the cache file and while the monitor rewrites it, so an append and a
     * truncation never overlap.
     */
    private Object writeLocker = new Object(); // 文件写锁

    private String cacheFilePath = JMSConfigManager.getInstance().getCacheFilePath();
    private int maxMemoryCacheCount = JMSConfigManager.getInstance().getMaxMemoryCacheCount();
    private FileWriter fileWriter = null;
    private MessageSenderThread senderThread = null;

    private AntispamProducer() {
        // Two workers: one runs the sender, the other the cache file monitor, which is only
        // started when a cache file path is configured.
        // daemon workers, as the sender and the monitor ask, so that they keep no program alive
        pool = Executors.newFixedThreadPool(2, runnable -> {
            Thread worker = new Thread(runnable);
            worker.setDaemon(true);
            return worker;
        });
    }

    /**
     * Synchronized and re-checking inited, so two threads racing into their first send start the
     * workers only once.
     */
    private synchronized void init() {
        if (!inited) {
            // The queue is bounded at maxMemoryCacheCount. send() diverts what the full queue
            // refuses to the cache file.
            queue = new LinkedBlockingQueue<String>(maxMemoryCacheCount);

            senderThread = new MessageSenderThread(queue, notifier);
            pool.execute(senderThread);

            if (JMSConfigManager.getInstance().isFileCacheEnabled()) {
                try {
                    // Opened in append mode, so lines left by an earlier run stay in the file for
                    // the monitor to load.
                    fileWriter = new FileWriter(cacheFilePath, true);
                } catch (Exception e1) {
                    logger.error("初始化文件失败!", e1);
                }
                pool.execute(new CacheFileMonitorThread(queue, notifier, writeLocker));
            }

            inited = true;
        }
    }

    public static AntispamProducer getInstance() {
        return singleton;
    }

    public void send(String json) {

        if (closed) {
            logger.error("jmsclient was closed. no more message will be accepted.");
            return;
        }
        if (!inited) {
            init();
        }

        // offer() does not block: with maxMemoryCacheCount at 1000 and 1000 messages queued, it
        // returns false at once and the message takes the fallback path below.
        if (!queue.offer(json)) {
            // drop to local file if enabled
            if (JMSConfigManager.getInstance().isFileCacheEnabled()) {
                logger.info("local mem cache queue is full(" + maxMemoryCacheCount + "), writting to file.");
                writeMessageToFile(json);
            } else {
                logger.warn("file cache is not enabled, discarding message.");
            }
        }
    }

    private void writeMessageToFile(String json) {
        File f = new File(cacheFilePath);
        // With the default 200 MB the limit is 209715200 bytes, and a message is dropped only once
        // the file is strictly larger than that.
        if (f.exists() && f.length() > JMSConfigManager.getInstance().getMaxFileCacheSizeInBytes()) {
            logger.warn(String.format("max file cache size %sMB reached, discarding message.",
                    JMSConfigManager.getInstance().getMaxFileCacheSizeInMB()));
            return;
        }
        try {
            synchronized (writeLocker) {
                // The message plus a line separator forms one line, which the monitor reads back
                // with readLine(), so a JSON string that contains a newline comes back as two
                // lines.
                fileWriter.append(json);
                fileWriter.append(lineSeparator);
                // Flushed at once so that the monitor, which opens the file by path, sees the
                // line.
                fileWriter.flush();
            }
        } catch (Exception e) {
            logger.error("write to cache file failed!", e);
        }
    }

    public void close() {
        // Before the first send there is nothing to close, and closed stays false, so a later send
        // still initializes.
        if (!inited) {
            logger.warn("jmsclient not inited yet.");
            return;
        }
        senderThread.close();
        MiscUtils.closeQuietly(fileWriter);
        // Set last, after the sender and the writer are closed.
        closed = true;
    }

}
