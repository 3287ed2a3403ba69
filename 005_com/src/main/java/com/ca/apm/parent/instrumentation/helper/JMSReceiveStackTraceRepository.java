/*
 * Global, unbounded, thread-safe FIFO hand-off of captured JMS receive stack traces. Producers add
 * and a consumer polls, and poll returns null when the queue is empty. size walks the whole queue,
 * so its cost grows with the queue's length.
 */
package com.ca.apm.parent.instrumentation.helper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JMSReceiveStackTraceRepository {
	private static Queue<JMSStackTraceWrappper> stackTTracesQueue = new ConcurrentLinkedQueue<JMSStackTraceWrappper>();

	public static void add(JMSStackTraceWrappper jmsStackTraceWrappper) {
		stackTTracesQueue.add(jmsStackTraceWrappper);
	}

	public static JMSStackTraceWrappper poll() {
		return stackTTracesQueue.poll();
	}

	public static boolean isEmpty() {
		return stackTTracesQueue.isEmpty();
	}

	public static int size() {
		return stackTTracesQueue.size();
	}
}
