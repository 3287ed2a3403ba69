package com.dorratra.util.adt;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-to-one mapping between the indices of a list (data model indices) and their positions in a
 * view of it (view indices), readable both ways. It starts as the identity.
 */
public class BidirectionalIntMapping implements Cloneable
{
	/** view index -> data model index */
	private ArrayList<Integer> fModelOfView = new ArrayList<Integer>();

	/** data model index -> view index */
	private ArrayList<Integer> fViewOfModel = new ArrayList<Integer>();

	public BidirectionalIntMapping(int size)
	{
		setSize(size);
	}

	/**
	 * Makes the mapping the identity on the given number of indices.
	 */
	public void setSize(int size)
	{
		fModelOfView.clear();
		fViewOfModel.clear();
		for (int i = 0; i < size; i++)
		{
			fModelOfView.add(i);
			fViewOfModel.add(i);
		}
	}

	/**
	 * Inserts a data model index at the given view position: the data model indices from it on and
	 * the view indices from the position on move up by one.
	 */
	public void insert(int dataModelIndex, int viewIndex)
	{
		shift(fModelOfView, dataModelIndex, 1);
		shift(fViewOfModel, viewIndex, 1);
		fModelOfView.add(viewIndex, dataModelIndex);
		fViewOfModel.add(dataModelIndex, viewIndex);
	}

	/**
	 * Removes a data model index and its view position: the indices above them move down by one.
	 */
	public void remove(int dataModelIndex)
	{
		int viewIndex = mapIndex(dataModelIndex);
		fModelOfView.remove(viewIndex);
		fViewOfModel.remove(dataModelIndex);
		shift(fModelOfView, dataModelIndex, -1);
		shift(fViewOfModel, viewIndex, -1);
	}

	/**
	 * Points the data model index at the view index (and back), as a step in laying out a whole new
	 * order.
	 */
	public void setMapping(int dataModelIndex, int viewIndex)
	{
		check(fViewOfModel, dataModelIndex);
		check(fModelOfView, viewIndex);
		fViewOfModel.set(dataModelIndex, viewIndex);
		fModelOfView.set(viewIndex, dataModelIndex);
	}

	/**
	 * Moves the data model index to the view index; the view indices between its old and its new
	 * position close up.
	 */
	public void moveMapping(int dataModelIndex, int viewIndex)
	{
		int oldViewIndex = mapIndex(dataModelIndex);
		fModelOfView.remove(oldViewIndex);
		fModelOfView.add(viewIndex, dataModelIndex);
		for (int view = Math.min(oldViewIndex, viewIndex); view <= Math.max(oldViewIndex, viewIndex); view++)
		{
			fViewOfModel.set(fModelOfView.get(view), view);
		}
	}

	/**
	 * @return the view index of the data model index
	 * @throws IllegalArgumentException if there is no such data model index
	 */
	public int mapIndex(int dataModelIndex)
	{
		check(fViewOfModel, dataModelIndex);
		return fViewOfModel.get(dataModelIndex);
	}

	/**
	 * @return the data model index at the view index
	 * @throws IllegalArgumentException if there is no such view index
	 */
	public int reverseMapIndex(int viewIndex)
	{
		check(fModelOfView, viewIndex);
		return fModelOfView.get(viewIndex);
	}

	public int getSize()
	{
		return fViewOfModel.size();
	}

	public Object clone()
	{
		try
		{
			BidirectionalIntMapping clone = (BidirectionalIntMapping) super.clone();
			clone.fModelOfView = new ArrayList<Integer>(fModelOfView);
			clone.fViewOfModel = new ArrayList<Integer>(fViewOfModel);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	private static void shift(List<Integer> values, int from, int by)
	{
		for (int i = 0; i < values.size(); i++)
		{
			if (values.get(i) >= from)
			{
				values.set(i, values.get(i) + by);
			}
		}
	}

	private static void check(List<Integer> values, int index)
	{
		if (index < 0 || index >= values.size())
		{
			throw new IllegalArgumentException("Index " + index + " is out of the range 0.." + (values.size() - 1));
		}
	}
}
