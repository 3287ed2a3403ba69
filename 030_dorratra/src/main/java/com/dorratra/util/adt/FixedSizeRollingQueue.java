package com.dorratra.util.adt;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A queue that holds at most a fixed number of elements: adding to a full queue drops the oldest.
 */
public class FixedSizeRollingQueue
{
	private final Object[] fElements;

	/** Index of the oldest element. */
	private int fHead;

	private int fSize;

	public FixedSizeRollingQueue(int capacity)
	{
		fElements = new Object[Math.max(1, capacity)];
	}

	/**
	 * Adds the element as the newest.
	 *
	 * @return the oldest element, dropped to make room, or null when there was room
	 */
	public synchronized Object enqueue(Object element)
	{
		Object dropped = null;
		if (fSize == fElements.length)
		{
			dropped = fElements[fHead];
			fElements[fHead] = element;
			fHead = (fHead + 1) % fElements.length;
		}
		else
		{
			fElements[(fHead + fSize) % fElements.length] = element;
			fSize++;
		}
		return dropped;
	}

	public synchronized int size()
	{
		return fSize;
	}

	public synchronized boolean isEmpty()
	{
		return fSize == 0;
	}

	public synchronized void clear()
	{
		for (int i = 0; i < fElements.length; i++)
		{
			fElements[i] = null;
		}
		fHead = 0;
		fSize = 0;
	}

	/**
	 * @return the elements, oldest first, in the given array if it is large enough, else in a new
	 *         array of its type
	 */
	public synchronized Object[] getContents(Object[] array)
	{
		if (array.length < fSize)
		{
			array = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), fSize);
		}
		for (int i = 0; i < fSize; i++)
		{
			array[i] = fElements[(fHead + i) % fElements.length];
		}
		if (array.length > fSize)
		{
			array[fSize] = null;
		}
		return array;
	}

	/**
	 * @return the elements held now, oldest first
	 */
	public synchronized Enumeration elements()
	{
		final Object[] snapshot = getContents(new Object[fSize]);
		return new Enumeration()
		{
			private int fIndex;

			public boolean hasMoreElements()
			{
				return fIndex < snapshot.length;
			}

			public Object nextElement()
			{
				if (fIndex >= snapshot.length)
				{
					throw new NoSuchElementException();
				}
				return snapshot[fIndex++];
			}
		};
	}
}
