package com.dorratra.ui.swing.grid;

import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A table of objects: each row shows one object, each column a value the column's specification
 * reads from it. The rows can be sorted by clicking the column headers.
 *
 * @param <T> the type of the objects shown
 */
public class Grid<T>
	extends JPanel
{
	private static final long serialVersionUID = -1203419426802860106L;

	private final GridColumnSpecification[] fColumns;

	private final List<T> fItems = new ArrayList<T>();

	private final GridTableModel fModel = new GridTableModel();

	private final TableSorter_v2 fSorter;

	private final GridTable fTable;

	/**
	 * @param name the accessible name of the table
	 * @param sortable whether clicking a column header sorts by it
	 */
	public Grid(String name, GridColumnSpecification[] columns, boolean sortable)
	{
		super(new BorderLayout());
		fColumns = columns;
		fSorter = new TableSorter_v2(fModel);
		fTable = new GridTable(fSorter);
		fTable.setSelectionModel(fSorter.getSortedSelectionModel());
		if (sortable)
		{
			fSorter.setTableHeader(fTable.getTableHeader());
		}
		fTable.setDefaultRenderer(Object.class, new AlignedRenderer());
		fTable.getAccessibleContext().setAccessibleName(name);
		for (int i = 0; i < fColumns.length; i++)
		{
			if (fColumns[i].getWidth() > 0)
			{
				TableColumn column = fTable.getColumnModel().getColumn(i);
				column.setPreferredWidth(fColumns[i].getWidth());
			}
		}
		add(new JScrollPane(fTable), BorderLayout.CENTER);
	}

	public GridTable getTable()
	{
		return fTable;
	}

	/**
	 * Shows the objects instead of the ones shown.
	 */
	public void setData(Collection<? extends T> items)
	{
		fItems.clear();
		if (items != null)
		{
			fItems.addAll(items);
		}
		fModel.fireTableDataChanged();
	}

	/**
	 * Shows the objects of the array instead of the ones shown; a null array shows none.
	 */
	public void setData(T[] items)
	{
		setData((items == null) ? null : java.util.Arrays.asList(items));
	}

	/**
	 * Adds the objects to the ones shown.
	 */
	public void addData(Collection<? extends T> items)
	{
		if (items == null || items.isEmpty())
		{
			return;
		}
		int first = fItems.size();
		fItems.addAll(items);
		fModel.fireTableRowsInserted(first, fItems.size() - 1);
	}

	public List<T> getAllItems()
	{
		return new ArrayList<T>(fItems);
	}

	public boolean isEmpty()
	{
		return fItems.isEmpty();
	}

	public int getRowCount()
	{
		return fItems.size();
	}

	/**
	 * @return the object shown at the row of the table
	 */
	public T getItemAtRow(int row)
	{
		return row < 0 || row >= fItems.size() ? null : fItems.get(fSorter.getSortIndex(row));
	}

	/**
	 * @return the first selected object, null when none is
	 */
	public T getSelectedItem()
	{
		int index = fSorter.getSelectedIndex();
		return index < 0 || index >= fItems.size() ? null : fItems.get(index);
	}

	public List<T> getSelectedItems()
	{
		List<T> selected = new ArrayList<T>();
		for (int index : fSorter.getSelectedRows())
		{
			if (index < fItems.size())
			{
				selected.add(fItems.get(index));
			}
		}
		return selected;
	}

	public boolean hasSelectedItems()
	{
		return !fSorter.getUnsortedSelectionModel().isSelectionEmpty();
	}

	/**
	 * @return the center of the selected cell, in the table's coordinates; null when no cell is
	 *         selected
	 */
	public Point getSelectedCellPoint()
	{
		int row = fTable.getSelectedRow();
		if (row < 0)
		{
			return null;
		}
		int column = Math.max(fTable.getSelectedColumn(), 0);
		Rectangle cell = fTable.getCellRect(row, column, false);
		return new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
	}

	public int rowAtPoint(Point point)
	{
		return fTable.rowAtPoint(point);
	}

	/**
	 * @param selectionMode a ListSelectionModel mode, or 999 for a grid that only shows its rows (no row can be selected)
	 */
	public void setSelectionMode(int selectionMode)
	{
		if (selectionMode == 999)
		{
			fTable.setRowSelectionAllowed(false);
		}
		else
		{
			fTable.setSelectionMode(selectionMode);
		}
	}

	public void setAutoResizeMode(int mode)
	{
		fTable.setAutoResizeMode(mode);
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		fSorter.getUnsortedSelectionModel().addListSelectionListener(listener);
	}

	public void removeListSelectionListener(ListSelectionListener listener)
	{
		fSorter.getUnsortedSelectionModel().removeListSelectionListener(listener);
	}

	public void addTableModelListener(TableModelListener listener)
	{
		fModel.addTableModelListener(listener);
	}

	/**
	 * The table's mouse events go to the listener.
	 */
	public synchronized void addMouseListener(MouseListener listener)
	{
		if (fTable == null)
		{
			super.addMouseListener(listener);
		}
		else
		{
			fTable.addMouseListener(listener);
		}
	}

	/**
	 * The table's key events go to the listener.
	 */
	public synchronized void addKeyListener(KeyListener listener)
	{
		if (fTable == null)
		{
			super.addKeyListener(listener);
		}
		else
		{
			fTable.addKeyListener(listener);
		}
	}

	/**
	 * The table of a grid.
	 */
	public class GridTable
		extends TooltipSavyJTable
	{
		private static final long serialVersionUID = 3958201151434051787L;

		GridTable(TableSorter_v2 model)
		{
			super(model);
		}

		/**
		 * Selects only the row.
		 */
		public void setSelectedRow(int row)
		{
			if (row >= 0 && row < getRowCount())
			{
				setRowSelectionInterval(row, row);
				scrollRectToVisible(getCellRect(row, 0, true));
			}
		}

		public String getToolTipText(MouseEvent event)
		{
			int row = rowAtPoint(event.getPoint());
			int column = columnAtPoint(event.getPoint());
			if (row >= 0 && column >= 0)
			{
				String tooltip = fColumns[convertColumnIndexToModel(column)].getTooltip(getItemAtRow(row));
				if (tooltip != null)
				{
					return tooltip;
				}
			}
			return super.getToolTipText(event);
		}
	}

	private class GridTableModel
		extends AbstractTableModel
	{
		private static final long serialVersionUID = 3214012587010624416L;

		public int getRowCount()
		{
			return fItems.size();
		}

		public int getColumnCount()
		{
			return fColumns.length;
		}

		public String getColumnName(int column)
		{
			return fColumns[column].getTitle();
		}

		public Object getValueAt(int row, int column)
		{
			return fColumns[column].getValue(fItems.get(row));
		}

		public boolean isCellEditable(int row, int column)
		{
			return fColumns[column].isEditable();
		}

		public void setValueAt(Object value, int row, int column)
		{
			fColumns[column].setValue(fItems.get(row), value);
			fireTableCellUpdated(row, column);
		}
	}

	private class AlignedRenderer
		extends GridTableCellRenderer
	{
		private static final long serialVersionUID = 5963208599218409097L;

		AlignedRenderer()
		{
			super(Style.BLUE);
		}

		public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			switch (fColumns[table.convertColumnIndexToModel(column)].getAlignment())
			{
				case CENTER:
					setHorizontalAlignment(SwingConstants.CENTER);
					break;
				case RIGHT:
					setHorizontalAlignment(SwingConstants.RIGHT);
					break;
				default:
					setHorizontalAlignment(SwingConstants.LEFT);
			}
			((JComponent) this).setToolTipText(null);
			return this;
		}
	}
}
