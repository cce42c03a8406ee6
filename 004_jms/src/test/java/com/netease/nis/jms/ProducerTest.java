/*
 * Tests the AntispamProducer singleton against one broker started for the whole class, using the
 * default override file. The methods run in name order (a_, ab_, b_, c_) because they share the
 * singleton's state. a_ closes it before any send, ab_ breaks the sender's connection, b_ closes
 * it after sending, and c_ runs ProducerExample in its own JVM.
 */
package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.messaging.jms.Connection;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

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
        // Closing before the first send must not stop the same instance from delivering the next
        // message.
        AntispamProducer.getInstance().close();

        MessageConsumer consumer = TestBroker.subscribe("antispam.test");
        AntispamProducer.getInstance().send("{\"n\":0}");
        assertEquals("{\"n\":0}", ((TextMessage) consumer.receive(20000)).getText());
    }

    @Test
    public void ab_aMessageWhoseSendFailedGoesOutOnTheNewConnection() throws Exception {
        MessageConsumer consumer = TestBroker.subscribe("antispam.test");
        Field senderField = AntispamProducer.class.getDeclaredField("senderThread");
        senderField.setAccessible(true);
        Object sender = senderField.get(AntispamProducer.getInstance());
        Field connectionField = MessageSenderThread.class.getDeclaredField("senderConnection");
        connectionField.setAccessible(true);
        ((Connection) connectionField.get(sender)).close();

        AntispamProducer.getInstance().send("{\"n\":\"again\"}");

        // The 45-second wait leaves time for the sender to open a new connection and resend the
        // failed message.
        assertEquals("{\"n\":\"again\"}", ((TextMessage) consumer.receive(45000)).getText());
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

        // A null from receive(2000) means the send made after close was not published within two
        // seconds.
        assertNull(consumer.receive(2000));
    }

    @Test
    public void c_aProgramThatClosedTheProducerEnds() throws Exception {
        // The child JVM gets the same class path. Its output is discarded so that a pipe nobody
        // reads cannot block it.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "example.ProducerExample")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

        try {
            assertTrue(program.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue());
        } finally {
            // Forcibly ending the child in finally also covers a program that has not exited
            // within the 60 seconds.
            program.destroyForcibly();
        }
    }
}
