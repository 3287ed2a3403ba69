package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.LinkedList;

/**
 * A first-in first-out queue whose readers can wait for an element, with an optional limit on
 * its length: an element offered to a full queue is dropped (and, where the debugging feature is
 * switched on, the drop is logged). All methods lock the queue itself, and a waiting reader
 * gives the lock up while it waits, so callers may lock the queue around their own steps.
 */
public class BlockingQueue
{
	private final String fName;
	private final IModuleFeedbackChannel fFeedback;
	private final LinkedList fElements = new LinkedList();
	/** 0 or less: no limit */
	private int fLimit;
	private boolean fLogDrops;
	private Module fDropModule;
	private int fLogEveryNthDrop = 1;
	private long fDrops;

	/**
	 * @param name names the queue in log messages
	 * @param feedback where dropped elements are logged; may be null
	 */
	public BlockingQueue(String name, IModuleFeedbackChannel feedback)
	{
		fName = name;
		fFeedback = feedback;
	}

	/**
	 * @param limit the most elements the queue holds; 0 or less for no limit
	 */
	public synchronized void setLimit(int limit)
	{
		fLimit = limit;
	}

	/**
	 * Switches logging of dropped elements on where the system property of that name is "true".
	 * 
	 * @param systemPropertyName the property that switches the logging on
	 * @param module the module the log messages are attached to; null for the channel's own
	 * @param logEveryNthDrop logs the first drop and every n-th after it (1: every drop)
	 */
	public synchronized void setDebuggingFeature(String systemPropertyName, Module module, int logEveryNthDrop)
	{
		fLogDrops = Boolean.getBoolean(systemPropertyName);
		fDropModule = module;
		fLogEveryNthDrop = Math.max(1, logEveryNthDrop);
	}

	/**
	 * Adds the element at the tail and wakes a waiting reader.
	 * 
	 * @return false where the queue is full and the element was dropped
	 */
	public synchronized boolean enqueue(Object element)
	{
		if (fLimit > 0 && fElements.size() >= fLimit)
		{
			if (fLogDrops && fFeedback != null && (fDrops % fLogEveryNthDrop) == 0)
			{
				String message = "Queue " + fName + " is full (" + fLimit + " elements): dropped " + element
					+ " (" + (fDrops + 1) + " dropped so far)";
				if (fDropModule != null)
				{
					fFeedback.warn(fDropModule, message);
				}
				else
				{
					fFeedback.warn(message);
				}
			}
			fDrops++;
			return false;
		}
		fElements.addLast(element);
		notifyAll();
		return true;
	}

	/**
	 * Takes the head, waiting as long as the queue is empty.
	 */
	public synchronized Object dequeue() throws InterruptedException
	{
		while (fElements.isEmpty())
		{
			wait();
		}
		return fElements.removeFirst();
	}

	/**
	 * Takes the head, waiting at most the given time for one.
	 * 
	 * @throws InterruptedException where the thread is interrupted while it waits, or where the
	 *         time passes with the queue empty
	 */
	public synchronized Object interruptableDequeue(long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (fElements.isEmpty())
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				throw new InterruptedException("No element in queue " + fName + " after " + timeoutMillis + " ms");
			}
			wait(left);
		}
		return fElements.removeFirst();
	}

	/**
	 * @return the head without taking it, or null where the queue is empty
	 */
	public synchronized Object peek()
	{
		return fElements.isEmpty() ? null : fElements.getFirst();
	}

	public synchronized int size()
	{
		return fElements.size();
	}

	public synchronized void removeAllElements()
	{
		fElements.clear();
	}

	public String toString()
	{
		return "BlockingQueue " + fName;
	}
}
