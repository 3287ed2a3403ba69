/*
 * Shows a subset of an underlying table model's columns. fVisibleColumns maps each shown column
 * index to an underlying column and is kept in ascending order, so the columns appear in their
 * underlying order whatever order they are shown in. Rows pass through unchanged. The model
 * listens to the underlying model and forwards its events, widening cell updates to all columns
 * because the changed column may not be shown.
 */
package com.dorratra.ui.swing.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows some of the columns of a table model; none is shown until made visible.
 */
public class ColumnFilteringTableModel
	extends AbstractTableModel
	implements TableModelListener
{
	private static final long serialVersionUID = -2047716547564011658L;

	private final TableModel fUnderlyingModel;

	/**
	 * Ascending underlying column indices, one per shown column; the list's index is the shown
	 * column.
	 */
	private final List<Integer> fVisibleColumns = new ArrayList<Integer>();

	public ColumnFilteringTableModel(TableModel underlyingModel)
	{
		fUnderlyingModel = underlyingModel;
		fUnderlyingModel.addTableModelListener(this);
	}

	/**
	 * Shows or hides a column of the underlying model; the shown ones keep their order.
	 *
	 * @return whether that changed what is shown
	 */
	public boolean setUnderlyingColumnVisibility(int underlyingColumn, boolean visible)
	{
		Integer column = Integer.valueOf(underlyingColumn);
		// Showing a shown column or hiding a hidden one changes nothing and fires no event.
		if (visible == fVisibleColumns.contains(column))
		{
			return false;
		}
		if (visible)
		{
			int index = 0;
			// Finds the first larger entry to keep the list ascending. Example: with [1, 4]
			// visible, showing 3 stops at index 1 and gives [1, 3, 4].
			while (index < fVisibleColumns.size() && fVisibleColumns.get(index).intValue() < underlyingColumn)
			{
				index++;
			}
			fVisibleColumns.add(index, column);
		}
		else
		{
			// Removes by Integer value, not by position, because column is an Integer.
			fVisibleColumns.remove(column);
		}
		// The column count changed, so listeners have to rebuild their columns.
		fireTableStructureChanged();
		return true;
	}

	/**
	 * @return the column of the underlying model shown at the column
	 */
	public int getUnderlyingColumn(int column)
	{
		// Throws IndexOutOfBoundsException for a column that is not shown.
		return fVisibleColumns.get(column).intValue();
	}

	public int getRowCount()
	{
		return fUnderlyingModel.getRowCount();
	}

	public int getColumnCount()
	{
		return fVisibleColumns.size();
	}

	public String getColumnName(int column)
	{
		return fUnderlyingModel.getColumnName(getUnderlyingColumn(column));
	}

	public Class getColumnClass(int column)
	{
		return fUnderlyingModel.getColumnClass(getUnderlyingColumn(column));
	}

	public boolean isCellEditable(int row, int column)
	{
		return fUnderlyingModel.isCellEditable(row, getUnderlyingColumn(column));
	}

	public Object getValueAt(int row, int column)
	{
		return fUnderlyingModel.getValueAt(row, getUnderlyingColumn(column));
	}

	public void setValueAt(Object value, int row, int column)
	{
		fUnderlyingModel.setValueAt(value, row, getUnderlyingColumn(column));
	}

	public void tableChanged(TableModelEvent e)
	{
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			// The underlying columns may have changed, so the shown columns are announced as
			// changed too; fVisibleColumns is kept as it stands.
			fireTableStructureChanged();
		}
		else
		{
			// Keeps the event's rows and type but covers all columns, because underlying column
			// numbers do not match the shown ones.
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), TableModelEvent.ALL_COLUMNS, e.getType()));
		}
	}
}
