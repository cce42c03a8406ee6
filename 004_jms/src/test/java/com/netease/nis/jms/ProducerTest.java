package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Uses /antispam-jms.properties, the override file, against a running broker. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProducerTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        TestBroker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        TestBroker.stop();
    }

    @Test
    public void a_closeBeforeFirstSendOnlyWarns() throws Exception {
        AntispamProducer.getInstance().close();

        MessageConsumer consumer = TestBroker.subscribe("antispam.test");
        AntispamProducer.getInstance().send("{\"n\":0}");
        assertEquals("{\"n\":0}", ((TextMessage) consumer.receive(20000)).getText());
    }

    @Test
    public void b_sendDeliversEachMessageInOrderUntilClose() throws Exception {
        MessageConsumer consumer = TestBroker.subscribe("antispam.test");
        for (int i = 1; i <= 3; i++) {
            AntispamProducer.getInstance().send("{\"n\":" + i + "}");
        }
        for (int i = 1; i <= 3; i++) {
            assertEquals("{\"n\":" + i + "}", ((TextMessage) consumer.receive(10000)).getText());
        }

        AntispamProducer.getInstance().close();
        AntispamProducer.getInstance().send("{\"n\":4}");

        assertNull(consumer.receive(2000));
    }
}
