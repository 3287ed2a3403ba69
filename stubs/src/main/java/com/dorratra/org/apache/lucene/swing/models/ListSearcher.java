/*
 * Stand-in for the Lucene Swing models (lucene-swing, which no registry serves, under the
 * program's relocated package): the members the console calls, written from its callers. The rows
 * are indexed and searched with Lucene 3 (lucene-core).
 */
package com.dorratra.org.apache.lucene.swing.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.lucene.queryParser.ParseException;

/**
 * A list model that shows the elements of another whose text matches a search (all of them while
 * there is none). The search is a Lucene query over the elements' texts.
 */
public class ListSearcher extends AbstractListModel
{
	private static final long serialVersionUID = 1L;

	private final ListModel fListModel;

	private String fSearchString;

	private List<Integer> fRowToModelIndex;

	public ListSearcher(ListModel listModel)
	{
		fListModel = listModel;
		fListModel.addListDataListener(new ListDataListener()
		{
			public void intervalAdded(ListDataEvent e)
			{
				reindex();
			}

			public void intervalRemoved(ListDataEvent e)
			{
				reindex();
			}

			public void contentsChanged(ListDataEvent e)
			{
				reindex();
			}
		});
	}

	/**
	 * Shows the elements that match the query; null or blank shows all.
	 *
	 * @throws ParseException if the query is not valid
	 */
	public synchronized void search(String searchString) throws ParseException
	{
		if (searchString == null || searchString.trim().length() == 0)
		{
			fSearchString = null;
			fRowToModelIndex = null;
		}
		else
		{
			fRowToModelIndex = find(searchString);
			fSearchString = searchString;
		}
		fireContentsChanged(this, 0, Math.max(0, fListModel.getSize() - 1));
	}

	private synchronized void reindex()
	{
		if (fSearchString != null)
		{
			try
			{
				fRowToModelIndex = find(fSearchString);
			}
			catch (ParseException e)
			{
				fSearchString = null;
				fRowToModelIndex = null;
			}
		}
		fireContentsChanged(this, 0, Math.max(0, fListModel.getSize() - 1));
	}

	private List<Integer> find(String searchString) throws ParseException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < fListModel.getSize(); i++)
		{
			rows.add(new String[] { String.valueOf(fListModel.getElementAt(i)) });
		}
		try
		{
			return Collections.unmodifiableList(new RowIndex(new String[] { "element" }, rows).search(searchString));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("The in-memory index failed", e);
		}
	}

	public synchronized int getModelRow(int row)
	{
		return fRowToModelIndex == null ? row : fRowToModelIndex.get(row).intValue();
	}

	public synchronized int getSize()
	{
		return fRowToModelIndex == null ? fListModel.getSize() : fRowToModelIndex.size();
	}

	public Object getElementAt(int index)
	{
		return fListModel.getElementAt(getModelRow(index));
	}
}
