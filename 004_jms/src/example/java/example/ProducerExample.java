/*
 * Subscribes to the configured topic at the configured broker address, then sends three JSON
 * strings through the AntispamProducer singleton and prints what the subscriber receives. The
 * consumer exists and its connection is started before the first send, because a topic subscriber
 * only gets messages published after it was created. ProducerTest runs this class in a child JVM
 * and requires it to exit with status 0 within 60 seconds.
 */
package example;

import com.netease.nis.jms.AntispamProducer;
import com.netease.nis.jms.util.JMSConfigManager;
import com.sun.messaging.ConnectionFactory;
import com.sun.messaging.Topic;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

/** Sends a few JSON messages through the producer to the running broker and shows them arrive. */
public class ProducerExample {

    public static void main(String[] args) throws Exception {
        String topic = JMSConfigManager.getProperty("mq.topic.topicName");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setProperty("imqAddressList", JMSConfigManager.getProperty("mq.connectionFactory.imqAddressList"));
        Connection connection = factory.createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer subscriber = session.createConsumer(new Topic(topic));
        connection.start();

        AntispamProducer producer = AntispamProducer.getInstance();
        for (int i = 1; i <= 3; i++) {
            producer.send("{\"id\":" + i + ",\"text\":\"hello " + i + "\"}");
        }
        for (int i = 1; i <= 3; i++) {
            // receive waits up to 20 seconds and returns null on timeout, which is then printed as
            // null.
            TextMessage message = (TextMessage) subscriber.receive(20000);
            System.out.println("subscriber on " + topic + " got: " + (message == null ? null : message.getText()));
        }
        producer.close();
        connection.close();
    }
}
