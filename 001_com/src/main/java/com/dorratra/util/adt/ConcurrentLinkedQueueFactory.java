/*
 * Builds three queues over ConcurrentLinkedQueue: a plain non-blocking one, and two whose take
 * parks the caller until an item arrives. In the blocking ones, offer and put act alike, enqueuing
 * first and then unparking a registered waiting thread, while take polls, registers its thread,
 * parks for at most one second and polls again. The one-second limit bounds the wait when an item
 * lands between a failed poll and the registration, since that offer finds no thread to wake.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class ConcurrentLinkedQueueFactory implements IConcurrentLinkedQueueFactory {

	public ConcurrentLinkedQueueFactory() {
	}

	public ConcurrentLinkedQueueFactory(IModuleFeedbackChannel moduleFeedbackChannel, IndexedProperties fromProperties) {
		super();
	}

	/**
	 * Only one waiting thread is recorded; a second concurrent taker replaces the first one in
	 * consumer.
	 */
	public IConcurrentBlockingQueue getConcurrentBlockingQueueSingleConsumer() {
		return new IConcurrentBlockingQueue() {
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();
			private AtomicReference<Thread> consumer = new AtomicReference<Thread>(null);
			
			public void offer(Object item) {
				backingQueue.offer(item);
				Thread c = consumer.get();
				if (c != null) {
					LockSupport.unpark(c);
				}
			}
			public Object poll() {
				return backingQueue.poll();
			}
			public void put(Object item) {
				backingQueue.offer(item);
				Thread c = consumer.get();
				if (c != null) {
					LockSupport.unpark(c);
				}
			}
			public Object take() {
				Object o = null;
				while (o==null) {
					o = backingQueue.poll();
					if (o == null) {
						Thread t = Thread.currentThread();
						consumer.set(t);
						LockSupport.parkNanos(1000000000);
						consumer.set(null);
						// An interrupt ends the wait: take returns null, and Thread.interrupted
						// has already cleared the flag.
						if (Thread.interrupted()) {
							return null;
						}
					}
				} 
				return o;
			}
			public Object peek() {
				return backingQueue.peek();
			}
		};
	}
	
	public IConcurrentBlockingQueue getConcurrentBlockingQueue() {
		return new IConcurrentBlockingQueue() {
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();
			private final ConcurrentLinkedQueue<Thread> consumers = new ConcurrentLinkedQueue<Thread>();
			
			public void offer(Object item) {
				backingQueue.offer(item);
				Thread t = consumers.poll();
				if (t != null) {
					LockSupport.unpark(t);
				}
			}
			public Object poll() {
				return backingQueue.poll();
			}
			public void put(Object item) {
				backingQueue.offer(item);
				Thread t = consumers.poll();
				if (t != null) {
					LockSupport.unpark(t);					
				}
			}
			public Object take() {
				Object o = null;
				boolean interrupted = false;
				while (o==null) {
					o = backingQueue.poll();
					if (o == null) {
						Thread t = Thread.currentThread();
						consumers.offer(t);
						LockSupport.parkNanos(1000000000);
						consumers.remove(t);
						// Here an interrupt does not end the wait; it is remembered and the flag
						// is set again once an item is taken, so take returns only a non-null
						// item. Each offer wakes at most one queued thread.
						if (Thread.interrupted()) {
							interrupted = true;
						}
					}
				} 
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return o;
			}
			public Object peek() {
				return backingQueue.peek();
			}
		};
	}

	public IConcurrentQueue getConcurrentQueue() {
		return new IConcurrentQueue() {
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();

			public void offer(Object item) {
				backingQueue.offer(item);
			}

			public Object poll() {
				return backingQueue.poll();
			}

			public Object peek() {
				return backingQueue.peek();
			}
		};
	}
}
