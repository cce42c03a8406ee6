/*
 * Static helpers that close JMS objects and streams, or sleep, while swallowing any Throwable, so
 * cleanup and retry paths never need their own try blocks.
 */
package com.netease.nis.jms;

import com.sun.messaging.jms.Connection;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageProducer;
import javax.jms.Session;

public class MiscUtils {

    /**
     * Null is accepted and any error on close is ignored.
     */
    public static void closeSessionQuietly(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (Throwable e) {
            }
        }
    }

    public static void closeProducerQuietly(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (Throwable e) {
            }
        }
    }

    public static void closeConnectionQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so a caller's retry loop simply resumes.
     */
    public static void sleepQuietly(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (Throwable e) {
        }
    }

    /**
     * Null is allowed, which lets finally blocks close readers and writers that were never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }
}
