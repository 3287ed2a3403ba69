package com.dorratra.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows a list model in a combo box: the combo box sees the list's elements and changes, and the
 * adapter keeps the selected item.
 */
public class ListToComboBoxModelAdapter
	extends AbstractListModel
	implements ComboBoxModel
{
	private static final long serialVersionUID = -2590081453398591478L;

	private final ListModel fListModel;

	private Object fSelectedItem;

	public ListToComboBoxModelAdapter(ListModel listModel)
	{
		fListModel = listModel;
		fListModel.addListDataListener(new ListDataListener()
		{
			public void intervalAdded(ListDataEvent e)
			{
				fireIntervalAdded(ListToComboBoxModelAdapter.this, e.getIndex0(), e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e)
			{
				fireIntervalRemoved(ListToComboBoxModelAdapter.this, e.getIndex0(), e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e)
			{
				fireContentsChanged(ListToComboBoxModelAdapter.this, e.getIndex0(), e.getIndex1());
			}
		});
	}

	public int getSize()
	{
		return fListModel.getSize();
	}

	public Object getElementAt(int index)
	{
		return fListModel.getElementAt(index);
	}

	public Object getSelectedItem()
	{
		return fSelectedItem;
	}

	public void setSelectedItem(Object item)
	{
		if (item == null ? fSelectedItem != null : !item.equals(fSelectedItem))
		{
			fSelectedItem = item;
			// index -1: the selection changed, as DefaultComboBoxModel reports it
			fireContentsChanged(this, -1, -1);
		}
	}
}
