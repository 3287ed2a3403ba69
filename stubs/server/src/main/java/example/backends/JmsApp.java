/*
 * Stand-in for an application that sends and receives JMS messages (the host of the JMS backend tracers): it
 * starts an embedded ActiveMQ broker (vm transport, not persistent) and, for each line of standard input (the name
 * of a queue), sends a message to that queue with a producer and receives it with a consumer (exchange), until the
 * input ends.
 */
package example.backends;

import org.apache.activemq.ActiveMQConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

public class JmsApp {

	public static void main(String[] args) throws Exception {
		ActiveMQConnectionFactory factory =
				new ActiveMQConnectionFactory("vm://embedded?broker.persistent=false&broker.useJmx=false");
		Connection connection = factory.createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		System.out.println("broker started");
		BufferedReader queues = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int n = 0;
		for (String line; (line = queues.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println(line.trim() + ": " + exchange(session, line.trim(), "message " + (++n)));
		}
		connection.close();
		System.exit(0);
	}

	/**
	 * Sends the text to the queue and receives it back.
	 */
	static String exchange(Session session, String queueName, String text) throws JMSException {
		Queue queue = session.createQueue(queueName);
		MessageProducer producer = session.createProducer(queue);
		producer.send(session.createTextMessage(text));
		producer.close();
		MessageConsumer consumer = session.createConsumer(queue);
		Message received = consumer.receive(5000);
		consumer.close();
		return received instanceof TextMessage ? ((TextMessage) received).getText() : String.valueOf(received);
	}
}
