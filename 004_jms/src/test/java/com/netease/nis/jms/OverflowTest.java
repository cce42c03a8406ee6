package com.netease.nis.jms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** No broker, a queue of two, and a cache file that may hold nothing more once it has data. */
public class OverflowTest {

    @Test
    public void fullQueueGoesToTheFileUntilItsLimit() throws Exception {
        File cache = new File("target/overflow-cache.txt");
        cache.delete();
        System.setProperty("antispam.jms.configuration", "/overflow.properties");
        AntispamProducer producer = AntispamProducer.getInstance();

        for (int i = 1; i <= 4; i++) {
            producer.send("{\"n\":" + i + "}");
        }

        assertEquals("{\"n\":3}" + System.lineSeparator(), Files.readString(cache.toPath()));
    }
}
