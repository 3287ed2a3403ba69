package com.dorratra.util.adt;

import java.util.ArrayList;

/**
 * Hides some indices of a list (data model indices) from a view of it: the visible ones keep their
 * order and are numbered without gaps (view indices). The mapping is readable both ways; a hidden index
 * maps to -1. New indices are visible.
 */
public class BidirectionalIntFilter implements Cloneable
{
	private ArrayList<Boolean> fVisible = new ArrayList<Boolean>();

	public BidirectionalIntFilter(int size)
	{
		setSize(size);
	}

	/**
	 * Makes the given number of indices, all visible.
	 */
	public void setSize(int size)
	{
		fVisible.clear();
		for (int i = 0; i < size; i++)
		{
			fVisible.add(Boolean.TRUE);
		}
	}

	/**
	 * Inserts a visible data model index; those from it on move up by one.
	 */
	public void insert(int dataModelIndex)
	{
		fVisible.add(dataModelIndex, Boolean.TRUE);
	}

	public void remove(int dataModelIndex)
	{
		check(dataModelIndex);
		fVisible.remove(dataModelIndex);
	}

	/**
	 * Moves a data model index, with its visibility, to a new position.
	 */
	public void move(int oldDataModelIndex, int newDataModelIndex)
	{
		check(oldDataModelIndex);
		fVisible.add(newDataModelIndex, fVisible.remove(oldDataModelIndex));
	}

	public void hide(int dataModelIndex)
	{
		check(dataModelIndex);
		fVisible.set(dataModelIndex, Boolean.FALSE);
	}

	public void show(int dataModelIndex)
	{
		check(dataModelIndex);
		fVisible.set(dataModelIndex, Boolean.TRUE);
	}

	/**
	 * @return the view index of the data model index, or -1 if it is hidden
	 * @throws IllegalArgumentException if there is no such data model index
	 */
	public int mapIndex(int dataModelIndex)
	{
		check(dataModelIndex);
		if (!fVisible.get(dataModelIndex))
		{
			return -1;
		}
		int viewIndex = 0;
		for (int i = 0; i < dataModelIndex; i++)
		{
			if (fVisible.get(i))
			{
				viewIndex++;
			}
		}
		return viewIndex;
	}

	/**
	 * @return the data model index shown at the view index
	 * @throws IllegalArgumentException if there is no such view index
	 */
	public int reverseMapIndex(int viewIndex)
	{
		int seen = 0;
		for (int i = 0; i < fVisible.size(); i++)
		{
			if (fVisible.get(i) && seen++ == viewIndex)
			{
				return i;
			}
		}
		throw new IllegalArgumentException("View index " + viewIndex + " is out of the range 0.." + (seen - 1));
	}

	/**
	 * @return the number of visible indices
	 */
	public int getFilteredSize()
	{
		int size = 0;
		for (Boolean visible : fVisible)
		{
			if (visible)
			{
				size++;
			}
		}
		return size;
	}

	public Object clone()
	{
		try
		{
			BidirectionalIntFilter clone = (BidirectionalIntFilter) super.clone();
			clone.fVisible = new ArrayList<Boolean>(fVisible);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	private void check(int dataModelIndex)
	{
		if (dataModelIndex < 0 || dataModelIndex >= fVisible.size())
		{
			throw new IllegalArgumentException("Index " + dataModelIndex + " is out of the range 0.." + (fVisible.size() - 1));
		}
	}
}
