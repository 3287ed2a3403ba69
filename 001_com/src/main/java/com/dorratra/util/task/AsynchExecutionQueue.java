package com.dorratra.util.task;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

import java.util.LinkedList;

/**
 * An {@link IExecutionQueue} with a thread of its own: items are executed on it one after
 * another, in the order they were added. Items added before the queue starts wait for it. An
 * item that throws is logged, and the queue goes on with the next.
 */
public class AsynchExecutionQueue implements IExecutionQueue
{
	private final String fName;
	private final IModuleFeedbackChannel fFeedback;
	private final IThreadFactory fThreadFactory;
	private final LinkedList fItems = new LinkedList();
	private Thread fThread;

	/**
	 * @param name names the queue's thread
	 * @param feedback where failing items are logged
	 * @param localizer localizes the queue's messages (its messages are plain text for now)
	 * @param threadFactory makes the queue's thread
	 * @param startNow true to start the queue at once, false to leave it to {@link #start()}
	 */
	public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer,
		IThreadFactory threadFactory, boolean startNow)
	{
		fName = name;
		fFeedback = feedback;
		fThreadFactory = threadFactory;
		if (startNow)
		{
			try
			{
				start();
			}
			catch (TaskAlreadyStartedException e)
			{
				// a new queue has not started yet
			}
		}
	}

	/**
	 * Starts the queue's thread.
	 * 
	 * @throws TaskAlreadyStartedException where the queue was started before
	 */
	public synchronized void start() throws TaskAlreadyStartedException
	{
		if (fThread != null)
		{
			throw new TaskAlreadyStartedException("Execution queue " + fName + " is already started");
		}
		fThread = fThreadFactory.IThreadFactory_createNewThread(fName, new Runnable()
		{
			public void run()
			{
				runItems();
			}
		});
		fThread.start();
	}

	public void IExecutionQueue_addExecutableItem(IExecutableItem item)
	{
		synchronized (fItems)
		{
			fItems.addLast(item);
			fItems.notifyAll();
		}
	}

	/**
	 * @return the number of items waiting
	 */
	public int size()
	{
		synchronized (fItems)
		{
			return fItems.size();
		}
	}

	private void runItems()
	{
		while (true)
		{
			IExecutableItem item;
			synchronized (fItems)
			{
				while (fItems.isEmpty())
				{
					try
					{
						fItems.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				item = (IExecutableItem) fItems.removeFirst();
			}
			try
			{
				if (item.IExecutableItem_shouldStillExecute())
				{
					item.IExecutableItem_execute();
				}
				else
				{
					item.IExecutableItem_executionAborted();
				}
			}
			catch (Throwable t)
			{
				if (fFeedback != null)
				{
					fFeedback.error("Execution queue " + fName + ": an item failed: " + t, t);
				}
			}
		}
	}

	public String toString()
	{
		return "AsynchExecutionQueue " + fName;
	}
}
