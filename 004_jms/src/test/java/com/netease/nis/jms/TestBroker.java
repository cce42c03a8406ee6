/*
 * Starts an OpenMQ broker in a child JVM on the test class path and blocks until its log shows the
 * line that start treats as ready. A daemon thread then keeps draining the broker's output. stop
 * ends that process by its id, and subscribe opens a plain topic consumer against the fixed
 * address. start must come before stop or subscribe, because only start sets the process and
 * launches the broker.
 */
package com.netease.nis.jms;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Topic;

/** A real OpenMQ broker on 127.0.0.1:17676 in its own process, stopped by its process id. */
final class TestBroker {

    static final String ADDRESS = "mq://127.0.0.1:17676/jms";
    private static Process process;

    static void start() throws Exception {
        // Each start gets its own directory under imq.varhome, named with System.nanoTime, so no
        // two brokers share stored state.
        File varhome = new File(System.getProperty("imq.varhome"), "test-" + System.nanoTime());
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
                "-Dimq.home=" + System.getProperty("imq.home"), "-Dimq.varhome=" + varhome,
                "-cp", System.getProperty("java.class.path"),
                "com.sun.messaging.jmq.jmsserver.Broker", "-name", "test", "-port", "17676", "-tty")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Stderr is merged into stdout, so one reader sees the whole log. If output ends before a
        // line containing [B1039] appears, start fails.
        while ((line = log.readLine()) != null && !line.contains("[B1039]")) {
        }
        if (line == null) {
            throw new IllegalStateException("broker did not start");
        }
        // After startup the output is still read until it ends, so the broker never stalls on a
        // full pipe. As a daemon, this thread does not keep the test JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (log.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    static void stop() throws Exception {
        // The broker is asked to terminate through its ProcessHandle. The result of the 10-second
        // waitFor is ignored, so stop returns either way.
        ProcessHandle.of(process.pid()).ifPresent(ProcessHandle::destroy);
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /** A started subscriber on the topic; the caller closes its connection. */
    static MessageConsumer subscribe(String topic) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setProperty("imqAddressList", ADDRESS);
        Connection connection = factory.createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(new Topic(topic));
        // The connection is started only after the consumer exists. As with any topic subscriber,
        // messages published before this call are not delivered to it.
        connection.start();
        return consumer;
    }
}
