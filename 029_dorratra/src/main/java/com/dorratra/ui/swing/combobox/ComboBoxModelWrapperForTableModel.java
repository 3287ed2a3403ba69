package com.dorratra.ui.swing.combobox;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Shows one column of a table model in a combo box: one item a row.
 */
public abstract class ComboBoxModelWrapperForTableModel
	extends AbstractListModel
	implements ComboBoxModel
{
	private static final long serialVersionUID = 2863212497209713001L;

	protected TableModel fTableModel;

	protected int fColumnToDisplay;

	protected Object fSelectedItem;

	private TableModelListener fTableModelListener;

	/**
	 * Shows the column of the table model.
	 */
	protected void setupParameters(TableModel tableModel, int columnToDisplay)
	{
		// its own listener only: a subclass's teardown runs before the subclass has set its fields
		if (fTableModel != null && fTableModelListener != null)
		{
			fTableModel.removeTableModelListener(fTableModelListener);
		}
		fTableModel = tableModel;
		fColumnToDisplay = columnToDisplay;
		fTableModelListener = createTableModelListener();
		fTableModel.addTableModelListener(fTableModelListener);
	}

	/**
	 * @return the listener that keeps the combo box up to date with the table model
	 */
	protected TableModelListener createTableModelListener()
	{
		return new CMWTableModelListener(this);
	}

	/**
	 * Stops listening to the table model.
	 */
	public void teardown()
	{
		if (fTableModel != null && fTableModelListener != null)
		{
			fTableModel.removeTableModelListener(fTableModelListener);
		}
		fTableModelListener = null;
	}

	public int getSize()
	{
		return fTableModel == null ? 0 : fTableModel.getRowCount();
	}

	public Object getElementAt(int index)
	{
		return fTableModel.getValueAt(index, fColumnToDisplay);
	}

	public Object getSelectedItem()
	{
		return fSelectedItem;
	}

	public void setSelectedItem(Object item)
	{
		fSelectedItem = item;
		fireContentsChanged(this, -1, -1);
	}

	/**
	 * Tells the combo box the items changed; the selected item stays (it may be one the table does not hold, such as
	 * a "none selected" text): a changed selection would make the combo box fire an action as if the user chose.
	 */
	public static class CMWTableModelListener
		implements TableModelListener
	{
		private final ComboBoxModelWrapperForTableModel fWrapper;

		public CMWTableModelListener(ComboBoxModelWrapperForTableModel wrapper)
		{
			fWrapper = wrapper;
		}

		public void tableChanged(TableModelEvent e)
		{
			fWrapper.fireContentsChanged(fWrapper, 0, Math.max(fWrapper.getSize() - 1, 0));
		}
	}
}
