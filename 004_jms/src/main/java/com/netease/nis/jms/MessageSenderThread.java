/*
 * Runs the loop that takes JSON strings from the shared queue and publishes each one as a text
 * message to the configured topic. The constructor builds a connection factory from the
 * configuration. run() connects, then blocks on the queue, sends each message, and signals the
 * cache file monitor through the notifier lock when the queue has drained to 20% of
 * maxMemoryCacheCount. Any send failure closes the producer, session and connection and
 * reconnects, retrying every 30 seconds. close() tears down the connection objects and empties the
 * queue.
 */
package com.netease.nis.jms;

import com.netease.nis.jms.util.JMSConfigManager;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Topic;
import com.sun.messaging.jms.Connection;
import com.sun.messaging.jms.Session;

import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * 消息发送线程。本地有一个LinkedBlockingQueue，保存需要异步发送的消息。
 */
class MessageSenderThread extends Thread implements ExceptionListener {

    private final static Logger logger = Logger.getLogger(MessageSenderThread.class);
    /**
     * Read once at construction, it sets the 20% mark at which the monitor is woken.
     */
    private int maxMemoryCacheCount = JMSConfigManager.getInstance().getMaxMemoryCacheCount();

    private ConnectionFactory connectionFactory = null;
    private Session senderSession = null;
    private MessageProducer messageProducer = null;
    private Connection senderConnection = null;

    private BlockingQueue<String> queue = null;
    private Object notifier = null;

    /**
     * Pause in milliseconds between connection attempts and after a failed send.
     */
    private static final int RETRY_INTERVAL = 30000; // 30 seconds.

    public MessageSenderThread(BlockingQueue<String> queue, Object notifier) {
        setDaemon(true);
        setName("jms-polling-thread");
        this.queue = queue;
        this.notifier = notifier;
        initConnectionFactory();
    }

    /**
     * Failures here are only logged, so the constructor still returns.
     */
    private void initConnectionFactory() {
        try {
            connectionFactory = new ConnectionFactory();

            Properties properties = JMSConfigManager.getProperties();
            for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames.hasMoreElements();) {
                String propertyName = (String) propertyNames.nextElement();
                String propertyValue = properties.getProperty(propertyName);
                // Only keys under this prefix reach the factory: mq.connectionFactory.foo with the
                // value " bar " is set as foo=bar, and keys whose value is empty or blank are
                // skipped.
                if (propertyName.startsWith("mq.connectionFactory")) {
                    String key = propertyName.replace("mq.connectionFactory.", "");
                    String value = propertyValue == null ? "" : propertyValue.trim();
                    if (!value.equals("")) {
                        connectionFactory.setProperty(key, value);
                        if (logger.isDebugEnabled())
                            logger.debug(String.format("setting %s=%s", key, value));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("connection factory init failed", e);
        }
    }

    private void makeConnection() {
        boolean isConnected = false;
        // Loops until every step succeeds, so the calling thread stays here for as long as no
        // connection can be made.
        while (!isConnected) {
            try {
                String topicName = JMSConfigManager.getProperty("mq.topic.topicName");
                Destination destination = new Topic(topicName);
                senderConnection = (Connection) connectionFactory.createConnection();
                senderSession = (Session) senderConnection.createSession(Session.AUTO_ACKNOWLEDGE);
                messageProducer = senderSession.createProducer(destination);
                senderConnection.start();
                // The listener is attached only once start() has returned without error.
                senderConnection.setExceptionListener(this);
                logger.info("make jms connection complete. topic=" + topicName);
                isConnected = true;
            } catch (Exception e) {
                // Whatever this attempt created is closed before the retry; the quiet closers
                // ignore null and swallow any error.
                MiscUtils.closeProducerQuietly(messageProducer);
                MiscUtils.closeSessionQuietly(senderSession);
                MiscUtils.closeConnectionQuietly(senderConnection);
                logger.error("make jms connection failed! re-trying in " + RETRY_INTERVAL + " ms", e);
                MiscUtils.sleepQuietly(RETRY_INTERVAL);
            }
        }
    }

    @Override
    public void run() {
        makeConnection();
        // a message whose send failed is sent again once the connection is made anew
        String json = null;
        while (true) {
            try {
                if (json == null) {
                    // take() blocks while the queue is empty, and it is skipped while a message
                    // from a failed pass is still pending.
                    json = queue.take();
                }
                TextMessage textMessage = senderSession.createTextMessage(json);
                messageProducer.send(textMessage);
                // Cleared only after send() returns, so a message whose send threw is retried
                // rather than lost.
                json = null;
                // The test is for exact equality: with the default 1000, (int)(1000 * 0.2) is 200,
                // and the monitor is woken only when a send leaves exactly 200 messages queued.
                if (queue.size() == (int) (maxMemoryCacheCount * 0.2)) {
                    // wake up the cache file monitor waiting for free queue space
                    synchronized (notifier) {
                        notifier.notifyAll();
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the loop alive. The message that failed is kept for the
                // next pass.
                logger.error("send message failed! trying to reconnect ... ", e);
                // The sleep comes before the closes, so the failed connection stays open through
                // the 30 second wait.
                MiscUtils.sleepQuietly(RETRY_INTERVAL);
                MiscUtils.closeProducerQuietly(messageProducer);
                MiscUtils.closeSessionQuietly(senderSession);
                MiscUtils.closeConnectionQuietly(senderConnection);
                // Blocks until a new connection is made, after which the loop resends the pending
                // message.
                makeConnection();
            }
        }
    }

    public void close() {
        logger.info("closing jmsclient.");
        MiscUtils.closeProducerQuietly(messageProducer);
        MiscUtils.closeSessionQuietly(senderSession);
        MiscUtils.closeConnectionQuietly(senderConnection);
        if (queue != null) {
            // Clearing the queue drops the messages not yet sent; the cache file is left as it is.
            queue.clear();
        }
        logger.info("jmsclient close complete.");
    }

    @Override
    public void onException(JMSException jmse) {
        logger.error("JMSException was caught !!!", jmse);
    }
}
