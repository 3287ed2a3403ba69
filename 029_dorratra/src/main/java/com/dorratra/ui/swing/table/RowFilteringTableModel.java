package com.dorratra.ui.swing.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model that a filter lets through (all of them without a filter).
 */
public class RowFilteringTableModel
	extends AbstractTableModel
	implements TableModelListener
{
	private static final long serialVersionUID = 5081102004562932489L;

	/**
	 * Decides which rows of the underlying model are shown.
	 */
	public interface IRowFilter
	{
		public boolean shouldIncludeRow(TableModel underlyingModel, int row);
	}

	private TableModel fModel;

	private IRowFilter fFilter;

	private List<Integer> fRows = new ArrayList<Integer>();

	public RowFilteringTableModel()
	{
	}

	public void setModel(TableModel model)
	{
		if (fModel != null)
		{
			fModel.removeTableModelListener(this);
		}
		fModel = model;
		if (fModel != null)
		{
			fModel.addTableModelListener(this);
		}
		refilter();
		fireTableStructureChanged();
	}

	public void setFilter(IRowFilter filter)
	{
		fFilter = filter;
		filterStateChanged();
	}

	/**
	 * Applies the filter again, e.g. after what it depends on changed.
	 */
	public void filterStateChanged()
	{
		refilter();
		fireTableDataChanged();
	}

	private void refilter()
	{
		List<Integer> rows = new ArrayList<Integer>();
		int count = fModel == null ? 0 : fModel.getRowCount();
		for (int i = 0; i < count; i++)
		{
			if (fFilter == null || fFilter.shouldIncludeRow(fModel, i))
			{
				rows.add(Integer.valueOf(i));
			}
		}
		fRows = rows;
	}

	/**
	 * @return the row of the underlying model shown at the row
	 */
	public int getUnderlyingRow(int row)
	{
		return fRows.get(row).intValue();
	}

	public int getRowCount()
	{
		return fRows.size();
	}

	public int getColumnCount()
	{
		return fModel == null ? 0 : fModel.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return fModel.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return fModel.getColumnClass(column);
	}

	public Object getValueAt(int row, int column)
	{
		return fModel.getValueAt(getUnderlyingRow(row), column);
	}

	public void tableChanged(TableModelEvent e)
	{
		refilter();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			fireTableStructureChanged();
		}
		else
		{
			fireTableDataChanged();
		}
	}
}
