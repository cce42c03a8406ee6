/*
 * Reads JMS settings through /no-file-cache.properties, named by a system property, with no broker
 * listening. The tests check that the named file and the defaults merge key by key, that numeric
 * settings fall back to their defaults, that connection-factory keys reach the factory without
 * their prefix, and that a full in-memory queue drops a message when the file cache is off.
 */
package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.nis.jms.util.JMSConfigManager;
import com.sun.messaging.ConnectionFactory;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

/** -Dantispam.jms.configuration names /no-file-cache.properties in place of the override file. */
public class ConfigurationTest {

    /**
     * The property is set before any test touches JMSConfigManager, AntispamProducer or
     * MessageSenderThread.
     */
    @BeforeClass
    public static void chooseOverride() {
        System.setProperty("antispam.jms.configuration", "/no-file-cache.properties");
    }

    @Test
    public void overrideWinsKeyByKeyOverTheDefaults() {
        // The address comes from the named file, while the topic and user name still resolve from
        // the defaults. This shows the file overrides single keys rather than replacing the whole
        // set.
        assertEquals("mq://127.0.0.1:1/jms", JMSConfigManager.getProperty("mq.connectionFactory.imqAddressList"));
        assertEquals("antispam.topic", JMSConfigManager.getProperty("mq.topic.topicName"));
        assertEquals("guest", JMSConfigManager.getProperty("mq.connectionFactory.imqDefaultUsername"));
    }

    @Test
    public void numbersFallBackToTheirDefaults() {
        JMSConfigManager config = JMSConfigManager.getInstance();
        assertEquals(1000, config.getMaxMemoryCacheCount());
        assertEquals(200, config.getMaxFileCacheSizeInMB());
        // 200 MB in bytes is 200 × 1024 × 1024 = 209,715,200, which fits in an int.
        assertEquals(200 * 1024 * 1024, config.getMaxFileCacheSizeInBytes());
        assertFalse(config.isFileCacheEnabled());
    }

    @Test
    public void connectionFactoryKeysReachTheFactoryWithoutPrefix() throws Exception {
        // An empty queue and a fresh lock object are enough to build the sender. The test only
        // reads the factory it configures.
        MessageSenderThread sender = new MessageSenderThread(new LinkedBlockingQueue<>(), new Object());
        Field field = MessageSenderThread.class.getDeclaredField("connectionFactory");
        field.setAccessible(true);
        ConnectionFactory factory = (ConnectionFactory) field.get(sender);

        assertEquals("mq://127.0.0.1:1/jms", factory.getProperty("imqAddressList"));
        // Values reach the factory as strings. mq.connectionFactory.imqPingInterval becomes
        // imqPingInterval.
        assertEquals("20", factory.getProperty("imqPingInterval"));
    }

    @Test
    public void withoutFilePathAFullQueueDropsTheMessage() throws Exception {
        AntispamProducer producer = AntispamProducer.getInstance();
        for (int i = 1; i <= 1001; i++) {
            producer.send("{\"n\":" + i + "}");
        }
        Field field = AntispamProducer.class.getDeclaredField("queue");
        field.setAccessible(true);
        BlockingQueue<?> queue = (BlockingQueue<?>) field.get(producer);

        assertEquals(1000, queue.size());
        assertFalse(queue.contains("{\"n\":1001}"));
    }
}
