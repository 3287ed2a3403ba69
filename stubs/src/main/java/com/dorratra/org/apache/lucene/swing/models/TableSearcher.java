/*
 * Stand-in for the Lucene Swing models (lucene-swing, which no registry serves, under the
 * program's relocated package): the members the console calls, written from its callers. The rows
 * are indexed and searched with Lucene 3 (lucene-core).
 */
package com.dorratra.org.apache.lucene.swing.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.lucene.queryParser.ParseException;

/**
 * A table model that shows the rows of another that match a search (all of them while there is
 * none). The search is a Lucene query over the rows' texts, any column or a column by its name.
 */
public class TableSearcher extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/** the model searched; null while none is set (no rows) */
	private TableModel fTableModel;

	/** the search, or null for all rows */
	private String fSearchString;

	/** the model's rows shown, in order; null while all are */
	private List<Integer> fRowToModelIndex;

	private final TableModelListener fModelListener = new TableModelListener()
	{
		public void tableChanged(TableModelEvent e)
		{
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			{
				fireTableStructureChanged();
			}
			else
			{
				reindex();
			}
		}
	};

	/**
	 * @param tableModel the model searched, or null to set one later
	 * @param feedbackChannel the caller's feedback channel; this model reports nothing through it
	 */
	public TableSearcher(TableModel tableModel, Object feedbackChannel)
	{
		setTableModel(tableModel);
	}

	/**
	 * Searches another model (null: none, no rows), with the current search.
	 */
	public void setTableModel(TableModel tableModel)
	{
		synchronized (this)
		{
			if (fTableModel != null)
			{
				fTableModel.removeTableModelListener(fModelListener);
			}
			fTableModel = tableModel;
			if (fTableModel != null)
			{
				fTableModel.addTableModelListener(fModelListener);
			}
		}
		fireTableStructureChanged();
		reindex();
	}

	public TableSearcher(TableModel tableModel)
	{
		this(tableModel, null);
	}

	/**
	 * Shows the rows that match the query; null or blank shows all.
	 *
	 * @throws ParseException if the query is not valid (the rows shown stay as they were)
	 */
	public synchronized void search(String searchString) throws ParseException
	{
		if (searchString == null || searchString.trim().length() == 0)
		{
			clearSearchingState();
			return;
		}
		List<Integer> rows = find(searchString);
		fSearchString = searchString;
		fRowToModelIndex = rows;
		fireTableDataChanged();
	}

	/**
	 * Drops the search: all rows are shown.
	 */
	public synchronized void clearSearchingState()
	{
		fSearchString = null;
		fRowToModelIndex = null;
		fireTableDataChanged();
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
		fireTableDataChanged();
	}

	private List<Integer> find(String searchString) throws ParseException
	{
		if (fTableModel == null)
		{
			return new ArrayList<Integer>();
		}
		String[] fields = new String[fTableModel.getColumnCount()];
		for (int column = 0; column < fields.length; column++)
		{
			String name = fTableModel.getColumnName(column);
			fields[column] = name == null ? "column" + column : name.toLowerCase().replace(' ', '_');
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (int row = 0; row < fTableModel.getRowCount(); row++)
		{
			String[] values = new String[fields.length];
			for (int column = 0; column < fields.length; column++)
			{
				Object value = fTableModel.getValueAt(row, column);
				values[column] = value == null ? "" : String.valueOf(value);
			}
			rows.add(values);
		}
		try
		{
			return new RowIndex(fields, rows).search(searchString);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("The in-memory index failed", e);
		}
	}

	/**
	 * @return the row of the underlying model that this model's row shows
	 */
	public synchronized int getModelRow(int row)
	{
		return fRowToModelIndex == null ? row : fRowToModelIndex.get(row).intValue();
	}

	public TableModel getTableModel()
	{
		return fTableModel;
	}

	public synchronized int getRowCount()
	{
		if (fTableModel == null)
		{
			return 0;
		}
		return fRowToModelIndex == null ? fTableModel.getRowCount() : fRowToModelIndex.size();
	}

	public synchronized int getColumnCount()
	{
		return fTableModel == null ? 0 : fTableModel.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return fTableModel.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return fTableModel.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column)
	{
		return fTableModel.isCellEditable(getModelRow(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return fTableModel.getValueAt(getModelRow(row), column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		fTableModel.setValueAt(value, getModelRow(row), column);
	}
}
