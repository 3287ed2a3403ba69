/*
 * Sorts the rows of an underlying table model for display. Sorting is driven by fSortingColumns,
 * and the two row maps are rebuilt lazily from it when first needed after each change. Each change
 * goes through sortingStatusChanged, which drops the maps, fires a data change, notifies the sort
 * listeners and repaints the header. The sorted selection model belongs to the table; each change
 * to it is copied into the unsorted model by underlying row, and after every reorder the unsorted
 * selection is copied back, so the selected rows stay the same. Set the table header to get
 * click-to-sort and the arrows.
 */
package com.dorratra.ui.swing.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model sorted by one or more columns; clicking a column header of the
 * table sorts by it (Ctrl-click adds it to the columns sorted by) and clicking again reverses the
 * order. Selections are kept in two models: the sorted one, which the table uses, and the unsorted
 * one, which holds the rows of the underlying model; sorting again keeps the same rows selected.
 */
public class TableSorter_v2
	extends AbstractTableModel
	implements TableModelListener, ITableSorter
{
	private static final long serialVersionUID = -5416227930735431590L;

	/**
	 * A directive's direction is multiplied into each comparison, so -1 reverses the order;
	 * NOT_SORTED is never stored and only means the column has no directive.
	 */
	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	/**
	 * Orders Comparables by their natural order.
	 */
	public static final Comparator COMPARABLE_COMAPRATOR = new Comparator()
	{
		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2)
		{
			// This cast assumes both values compare with each other; getComparator picks it only
			// when the column class is Comparable.
			return ((Comparable) o1).compareTo(o2);
		}
	};

	/**
	 * Orders objects by their text.
	 */
	public static final Comparator LEXICAL_COMPARATOR = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			// Compares strings by char value, so it is case-sensitive: "B" sorts before "a".
			return o1.toString().compareTo(o2.toString());
		}
	};

	private TableModel fTableModel;

	/**
	 * Cached row maps, null when stale; getViewToModel and getModelToView rebuild them on demand.
	 */
	private int[] fViewToModel;
	private int[] fModelToView;

	/**
	 * Sort keys by priority: the first directive decides, the later ones only break ties.
	 */
	private final List<Directive> fSortingColumns = new ArrayList<Directive>();

	/**
	 * Looked up by the exact column class, so an entry for a superclass does not apply to subclass
	 * columns.
	 */
	private final Map<Class, Comparator> fColumnComparators = new HashMap<Class, Comparator>();

	private JTableHeader fTableHeader;
	private final MouseAdapter fHeaderMouseListener = new HeaderMouseListener();

	private final DefaultListSelectionModel fSortedSelectionModel = new DefaultListSelectionModel();
	private final DefaultListSelectionModel fUnsortedSelectionModel = new DefaultListSelectionModel();
	/**
	 * Set while one selection model is written from the other, so the change does not get copied
	 * back.
	 */
	private boolean fSyncingSelection;

	private final List<SortStatusListener> fSortStatusListeners = new ArrayList<SortStatusListener>();

	public TableSorter_v2()
	{
		// Copies each change the table makes to its selection into the unsorted model, unless this
		// class is making the change itself.
		fSortedSelectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!fSyncingSelection)
				{
					copySortedToUnsortedSelection();
				}
			}
		});
	}

	public TableSorter_v2(TableModel tableModel)
	{
		this();
		setTableModel(tableModel);
	}

	// the underlying model

	public TableModel getTableModel()
	{
		return fTableModel;
	}

	public void setTableModel(TableModel tableModel)
	{
		if (fTableModel != null)
		{
			fTableModel.removeTableModelListener(this);
		}
		fTableModel = tableModel;
		if (fTableModel != null)
		{
			fTableModel.addTableModelListener(this);
		}
		// The old row order and selection refer to the old model's rows, so both are cleared
		// before listeners hear of the new structure, and the sorted selection is then cleared to
		// match.
		clearSortingState();
		fUnsortedSelectionModel.clearSelection();
		fireTableStructureChanged();
		copyUnsortedToSortedSelection();
	}

	// sorting

	public boolean isSorting()
	{
		return !fSortingColumns.isEmpty();
	}

	public int getSortingStatus(int column)
	{
		for (Directive directive : fSortingColumns)
		{
			if (directive.fColumn == column)
			{
				return directive.fDirection;
			}
		}
		return NOT_SORTED;
	}

	/**
	 * Sorts by the column in the direction (ASCENDING, DESCENDING), or stops sorting by it
	 * (NOT_SORTED); the other columns sorted by stay.
	 */
	public void setSortingStatus(int column, int status)
	{
		recordSortingStatus(column, status);
		sortingStatusChanged();
	}

	private void recordSortingStatus(int column, int status)
	{
		// An existing directive for the column is removed first, so a changed direction moves the
		// column to the lowest priority: [A ascending, B ascending] with A set to descending
		// becomes [B ascending, A descending].
		for (int i = 0; i < fSortingColumns.size(); i++)
		{
			if (fSortingColumns.get(i).fColumn == column)
			{
				fSortingColumns.remove(i);
				break;
			}
		}
		if (status != NOT_SORTED)
		{
			fSortingColumns.add(new Directive(column, status));
		}
	}

	/**
	 * Records the column's sorting status (shown in the header, told to the listeners) without
	 * reordering the rows, e.g. when the rows come sorted from elsewhere.
	 */
	public void setSortingStatusWithoutSorting(int column, int status)
	{
		recordSortingStatus(column, status);
		// The listeners are iterated over a copy so that they may add or remove listeners while
		// being notified.
		for (SortStatusListener listener : new ArrayList<SortStatusListener>(fSortStatusListeners))
		{
			listener.sortStatusChanged(this);
		}
		if (fTableHeader != null)
		{
			fTableHeader.repaint();
		}
	}

	/**
	 * Sorts by the column only, ascending.
	 */
	public void sortByColumn(int column)
	{
		sortByColumn(column, true);
	}

	/**
	 * Sorts by the column only.
	 */
	public void sortByColumn(int column, boolean ascending)
	{
		fSortingColumns.clear();
		fSortingColumns.add(new Directive(column, ascending ? ASCENDING : DESCENDING));
		sortingStatusChanged();
	}

	/**
	 * Shows the rows in the order of the underlying model.
	 */
	public void cancelSorting()
	{
		fSortingColumns.clear();
		sortingStatusChanged();
	}

	/**
	 * Columns of the class are compared with the comparator.
	 */
	public void setColumnComparator(Class type, Comparator comparator)
	{
		if (comparator == null)
		{
			fColumnComparators.remove(type);
		}
		else
		{
			fColumnComparators.put(type, comparator);
		}
	}

	protected Comparator getComparator(int column)
	{
		// A comparator registered for the column's class comes first, then the natural order for
		// Comparable classes, then the text order.
		Class columnType = fTableModel.getColumnClass(column);
		Comparator comparator = fColumnComparators.get(columnType);
		if (comparator != null)
		{
			return comparator;
		}
		if (Comparable.class.isAssignableFrom(columnType))
		{
			return COMPARABLE_COMAPRATOR;
		}
		return LEXICAL_COMPARATOR;
	}

	public void addSortStatusListener(SortStatusListener listener)
	{
		fSortStatusListeners.add(listener);
	}

	public void removeSortStatusListener(SortStatusListener listener)
	{
		fSortStatusListeners.remove(listener);
	}

	private void sortingStatusChanged()
	{
		// The maps are dropped before the event fires, so anything reading rows while handling it
		// gets the new order.
		clearSortingState();
		fireRowsReordered();
		for (SortStatusListener listener : new ArrayList<SortStatusListener>(fSortStatusListeners))
		{
			listener.sortStatusChanged(this);
		}
		if (fTableHeader != null)
		{
			fTableHeader.repaint();
		}
	}

	private void clearSortingState()
	{
		fViewToModel = null;
		fModelToView = null;
	}

	private int[] getViewToModel()
	{
		if (fViewToModel == null)
		{
			// Sorts boxed row numbers with RowComparator; without directives the map is the
			// identity.
			int rowCount = fTableModel == null ? 0 : fTableModel.getRowCount();
			Integer[] rows = new Integer[rowCount];
			for (int i = 0; i < rowCount; i++)
			{
				rows[i] = Integer.valueOf(i);
			}
			if (isSorting())
			{
				Arrays.sort(rows, new RowComparator());
			}
			fViewToModel = new int[rowCount];
			for (int i = 0; i < rowCount; i++)
			{
				fViewToModel[i] = rows[i].intValue();
			}
		}
		return fViewToModel;
	}

	private int[] getModelToView()
	{
		if (fModelToView == null)
		{
			int[] viewToModel = getViewToModel();
			fModelToView = new int[viewToModel.length];
			for (int i = 0; i < viewToModel.length; i++)
			{
				// Inverts the map: a view-to-model map [2, 0, 1] gives a model-to-view map [1, 2,
				// 0].
				fModelToView[viewToModel[i]] = i;
			}
		}
		return fModelToView;
	}

	/**
	 * @return the row of the underlying model shown at the row of the view
	 */
	public int modelIndex(int viewIndex)
	{
		int[] viewToModel = getViewToModel();
		// Indices outside the rows come back unchanged, so -1 (no row) stays -1.
		return viewIndex >= 0 && viewIndex < viewToModel.length ? viewToModel[viewIndex] : viewIndex;
	}

	/**
	 * @return the row of the view that shows the row of the underlying model
	 */
	public int viewIndex(int modelIndex)
	{
		int[] modelToView = getModelToView();
		return modelIndex >= 0 && modelIndex < modelToView.length ? modelToView[modelIndex] : modelIndex;
	}

	public int getSortIndex(int viewIndex)
	{
		return modelIndex(viewIndex);
	}

	public int getWrappedModelRow(int viewIndex)
	{
		return modelIndex(viewIndex);
	}

	// selection

	/**
	 * @return the selection model of the rows as shown, for the table
	 */
	public ListSelectionModel getSortedSelectionModel()
	{
		return fSortedSelectionModel;
	}

	/**
	 * @return the selection model of the rows of the underlying model
	 */
	public ListSelectionModel getUnsortedSelectionModel()
	{
		return fUnsortedSelectionModel;
	}

	/**
	 * @return the selected rows of the underlying model, in ascending order
	 */
	public int[] getSelectedRows()
	{
		List<Integer> rows = new ArrayList<Integer>();
		if (!fUnsortedSelectionModel.isSelectionEmpty())
		{
			// Walks from the lowest to the highest selected index, so the result comes out
			// ascending.
			for (int i = fUnsortedSelectionModel.getMinSelectionIndex(); i <= fUnsortedSelectionModel.getMaxSelectionIndex(); i++)
			{
				if (fUnsortedSelectionModel.isSelectedIndex(i))
				{
					rows.add(Integer.valueOf(i));
				}
			}
		}
		int[] result = new int[rows.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = rows.get(i).intValue();
		}
		return result;
	}

	/**
	 * @return the first selected row of the underlying model, -1 when none
	 */
	public int getSelectedIndex()
	{
		return fUnsortedSelectionModel.getMinSelectionIndex();
	}

	/**
	 * @return the row of the underlying model the table's lead selection shows, -1 when none
	 */
	public int getLeadSelectionIndex()
	{
		int lead = fSortedSelectionModel.getLeadSelectionIndex();
		// A lead past the last row, left over after rows went away, counts as none.
		return lead < 0 || lead >= getRowCount() ? -1 : modelIndex(lead);
	}

	private void copySortedToUnsortedSelection()
	{
		fSyncingSelection = true;
		try
		{
			// With adjusting set, listeners can treat the clear and the adds as one change that
			// ends at setValueIsAdjusting(false).
			fUnsortedSelectionModel.setValueIsAdjusting(true);
			fUnsortedSelectionModel.clearSelection();
			if (!fSortedSelectionModel.isSelectionEmpty())
			{
				// The table's selection can reach past the current rows after rows are removed, so
				// only existing rows are mapped.
				int max = Math.min(fSortedSelectionModel.getMaxSelectionIndex(), getRowCount() - 1);
				for (int view = fSortedSelectionModel.getMinSelectionIndex(); view <= max; view++)
				{
					if (fSortedSelectionModel.isSelectedIndex(view))
					{
						int model = modelIndex(view);
						fUnsortedSelectionModel.addSelectionInterval(model, model);
					}
				}
			}
			fUnsortedSelectionModel.setValueIsAdjusting(false);
		}
		finally
		{
			fSyncingSelection = false;
		}
	}

	private void copyUnsortedToSortedSelection()
	{
		fSyncingSelection = true;
		try
		{
			fSortedSelectionModel.setValueIsAdjusting(true);
			fSortedSelectionModel.clearSelection();
			if (!fUnsortedSelectionModel.isSelectionEmpty())
			{
				// Same clamping as in copySortedToUnsortedSelection, since the unsorted selection
				// can reach past the rows after a shrink.
				int max = Math.min(fUnsortedSelectionModel.getMaxSelectionIndex(), getRowCount() - 1);
				for (int model = fUnsortedSelectionModel.getMinSelectionIndex(); model <= max; model++)
				{
					if (fUnsortedSelectionModel.isSelectedIndex(model))
					{
						int view = viewIndex(model);
						fSortedSelectionModel.addSelectionInterval(view, view);
					}
				}
			}
			fSortedSelectionModel.setValueIsAdjusting(false);
		}
		finally
		{
			fSyncingSelection = false;
		}
	}

	/**
	 * Tells the table all rows may have moved, keeping the same rows of the underlying model
	 * selected.
	 */
	private void fireRowsReordered()
	{
		// The table may clear or change its selection while handling the event; the flag keeps
		// that from wiping out the unsorted selection, which is then copied back through the new
		// order.
		fSyncingSelection = true;
		try
		{
			fireTableDataChanged();
		}
		finally
		{
			fSyncingSelection = false;
		}
		copyUnsortedToSortedSelection();
	}

	/**
	 * Rows of the underlying model were removed: they leave the selection.
	 */
	protected void remove(int start, int count)
	{
		// Later indices shift down: with rows 2 and 7 selected, removing rows 3 to 4 leaves 2 and
		// 5.
		fUnsortedSelectionModel.removeIndexInterval(start, start + count - 1);
	}

	// the table header

	public void setTableHeader(JTableHeader tableHeader)
	{
		// Takes the listener off the old header and puts back the renderer that was there before
		// this class wrapped it.
		if (fTableHeader != null)
		{
			fTableHeader.removeMouseListener(fHeaderMouseListener);
			TableCellRenderer renderer = fTableHeader.getDefaultRenderer();
			if (renderer instanceof SortableHeaderRenderer)
			{
				fTableHeader.setDefaultRenderer(((SortableHeaderRenderer) renderer).fRenderer);
			}
		}
		fTableHeader = tableHeader;
		if (fTableHeader != null)
		{
			fTableHeader.addMouseListener(fHeaderMouseListener);
			// Wraps whatever renderer the header has, so its look is kept and only the arrow is
			// added.
			fTableHeader.setDefaultRenderer(new SortableHeaderRenderer(fTableHeader.getDefaultRenderer()));
		}
	}

	// TableModel

	public int getRowCount()
	{
		return fTableModel == null ? 0 : fTableModel.getRowCount();
	}

	public int getColumnCount()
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
		// Rows are mapped through the sort order; columns pass through unchanged.
		return fTableModel.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return fTableModel.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		fTableModel.setValueAt(value, modelIndex(row), column);
	}

	// TableModelListener

	public void tableChanged(TableModelEvent e)
	{
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			// Row numbers from before the structure change mean nothing now, so the selection is
			// cleared and the event is passed on as it came.
			clearSortingState();
			fUnsortedSelectionModel.clearSelection();
			fireTableChanged(e);
			copyUnsortedToSortedSelection();
			return;
		}
		// A last row of Integer.MAX_VALUE gives no exact range, so the selection is not shifted
		// for it.
		if (e.getType() == TableModelEvent.DELETE && e.getLastRow() != Integer.MAX_VALUE)
		{
			remove(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1);
		}
		else if (e.getType() == TableModelEvent.INSERT && e.getLastRow() != Integer.MAX_VALUE)
		{
			// Inserting shifts the later selected rows up; the new rows may copy the selection
			// state of their neighbour, so each one is then deselected.
			fUnsortedSelectionModel.insertIndexInterval(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1, true);
			for (int i = e.getFirstRow(); i <= e.getLastRow(); i++)
			{
				fUnsortedSelectionModel.removeSelectionInterval(i, i);
			}
		}
		// Any row change can alter the order, so the maps are rebuilt and the selection is carried
		// over.
		clearSortingState();
		fireRowsReordered();
	}

	private class RowComparator
		implements Comparator<Integer>
	{
		@SuppressWarnings("unchecked")
		public int compare(Integer row1, Integer row2)
		{
			for (Directive directive : fSortingColumns)
			{
				// Skips directives for columns the model no longer has, such as after a structure
				// change.
				if (directive.fColumn >= fTableModel.getColumnCount())
				{
					continue;
				}
				Object o1 = fTableModel.getValueAt(row1.intValue(), directive.fColumn);
				Object o2 = fTableModel.getValueAt(row2.intValue(), directive.fColumn);
				int comparison;
				// Null sorts before any value when ascending and, after the negation below, after
				// any value when descending.
				if (o1 == null && o2 == null)
				{
					comparison = 0;
				}
				else if (o1 == null)
				{
					comparison = -1;
				}
				else if (o2 == null)
				{
					comparison = 1;
				}
				else
				{
					comparison = getComparator(directive.fColumn).compare(o1, o2);
				}
				if (comparison != 0)
				{
					// Only the first directive that tells the rows apart decides; a descending
					// directive flips its sign.
					return directive.fDirection == DESCENDING ? -comparison : comparison;
				}
			}
			// Ties keep the underlying order; row indices are non-negative, so the difference
			// cannot overflow.
			return row1.intValue() - row2.intValue();
		}
	}

	private static class Directive
	{
		private final int fColumn;
		private final int fDirection;

		Directive(int column, int direction)
		{
			fColumn = column;
			fDirection = direction;
		}
	}

	private class HeaderMouseListener
		extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader) e.getSource();
			TableColumnModel columnModel = header.getColumnModel();
			// A click outside every column gives -1 and is ignored.
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			if (viewColumn < 0)
			{
				return;
			}
			// Directives hold model columns, so a column the user dragged elsewhere still sorts
			// its own data.
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			int status = getSortingStatus(column);
			// The status is read before any clearing, so a plain click on an ascending column
			// turns it descending and drops every other column, while a Ctrl-click keeps the
			// others.
			if (!e.isControlDown())
			{
				fSortingColumns.clear();
			}
			// not sorted and descending go to ascending, ascending to descending
			setSortingStatus(column, status == ASCENDING ? DESCENDING : ASCENDING);
		}
	}

	private class SortableHeaderRenderer
		implements TableCellRenderer
	{
		private final TableCellRenderer fRenderer;

		SortableHeaderRenderer(TableCellRenderer renderer)
		{
			fRenderer = renderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			Component component = fRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (component instanceof JLabel && table != null)
			{
				JLabel label = (JLabel) component;
				label.setHorizontalTextPosition(JLabel.LEFT);
				// The header renders view columns, while the sort status is kept per model column.
				int modelColumn = table.convertColumnIndexToModel(column);
				int status = getSortingStatus(modelColumn);
				label.setIcon(status == NOT_SORTED ? null : new Arrow(status == DESCENDING, label.getFont().getSize()));
			}
			return component;
		}
	}

	private static class Arrow
		implements Icon
	{
		private final boolean fDescending;
		private final int fSize;

		Arrow(boolean descending, int size)
		{
			fDescending = descending;
			// Half the font size, but at least 6: a 12-point font gives 6 and a 20-point font
			// gives 10.
			fSize = Math.max(6, size / 2);
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(c == null ? java.awt.Color.GRAY : c.getForeground());
			int[] xs = { x, x + fSize, x + fSize / 2 };
			// Descending draws the base at the top and the point at the bottom (pointing down);
			// ascending draws it the other way round, both fSize wide and fSize / 2 high.
			int[] ys = fDescending ? new int[] { y, y, y + fSize / 2 } : new int[] { y + fSize / 2, y + fSize / 2, y };
			g.fillPolygon(xs, ys, 3);
		}

		public int getIconWidth()
		{
			return fSize;
		}

		public int getIconHeight()
		{
			return fSize / 2;
		}
	}
}
