/*
 * Runs with /file-cache.properties against a TestBroker. Two lines left in target/file-cache.txt
 * before the first send must reach the antispam.cached topic together with the live message, and
 * the file must end up empty.
 */
package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file cache on: lines left in the cache file are loaded back and sent. */
public class FileCacheTest {

    private static final File CACHE = new File("target/file-cache.txt");

    @BeforeClass
    public static void startBroker() throws Exception {
        System.setProperty("antispam.jms.configuration", "/file-cache.properties");
        TestBroker.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        TestBroker.stop();
    }

    @Test
    public void cachedLinesAreLoadedIntoTheQueueAndTheFileEmptied() throws Exception {
        // The file is written before the subscriber exists and before the first send, so the
        // producer finds the lines there from the start.
        Files.writeString(CACHE.toPath(), "{\"cached\":1}\n{\"cached\":2}\n");
        MessageConsumer consumer = TestBroker.subscribe("antispam.cached");

        AntispamProducer.getInstance().send("{\"live\":1}");

        // The messages are collected in a set, so cached and live messages may arrive in any
        // order.
        Set<String> received = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            received.add(((TextMessage) consumer.receive(20000)).getText());
        }
        assertEquals(Set.of("{\"cached\":1}", "{\"cached\":2}", "{\"live\":1}"), received);
        // A length of 0 shows the loaded lines were removed from the file, not just read.
        assertEquals(0, CACHE.length());
    }
}
