package com.dorratra.util.adt;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concurrent queue that holds at most a given number of items: offering one more drops the
 * oldest.
 */
public class QueueWrapper<E> {

	private final ConcurrentLinkedQueue<E> fQueue = new ConcurrentLinkedQueue<E>();
	private final int fMaxSize;

	public QueueWrapper(int maxSize) {
		fMaxSize = maxSize;
	}

	/**
	 * Adds the item at the tail, then removes items from the head while the queue is over its
	 * limit.
	 */
	public void offer(E item) {
		fQueue.offer(item);
		while (fQueue.size() > fMaxSize) {
			if (fQueue.poll() == null) {
				break;
			}
		}
	}

	public E poll() {
		return fQueue.poll();
	}

	public int size() {
		return fQueue.size();
	}

	/**
	 * A weakly consistent iterator: it never throws on concurrent changes.
	 */
	public Iterator<E> iterator() {
		return fQueue.iterator();
	}

	/**
	 * Removes the item last returned by the given iterator of this queue.
	 */
	public void removeCurrentInIterator(Iterator<E> iterator) {
		iterator.remove();
	}
}
