package com.dorratra.ui.swing.dndlist;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Lets the user reorder a list (of a DefaultListModel) by dragging its items.
 */
public class DefaultListTransferHandler
	extends TransferHandler
{
	private static final long serialVersionUID = 6530431416262219633L;

	private static final DataFlavor kItemsFlavor = new DataFlavor(Object[].class, "List items");

	protected final JList list;

	private final int fAction;

	/**
	 * The indices of the items dragged, set when the drag starts.
	 */
	protected int[] selectedIndices;

	/**
	 * Where the items were added, and how many, so that their old places can be emptied.
	 */
	protected int addIndex = -1;
	protected int addCount;

	/**
	 * @param action the TransferHandler action (MOVE, COPY ...) the drag does
	 */
	public DefaultListTransferHandler(JList list, int action)
	{
		this.list = list;
		fAction = action;
		list.setDragEnabled(true);
		list.setDropMode(DropMode.INSERT);
		list.setTransferHandler(this);
	}

	public int getSourceActions(JComponent component)
	{
		return fAction;
	}

	protected Transferable createTransferable(JComponent component)
	{
		selectedIndices = list.getSelectedIndices();
		final Object[] items = list.getSelectedValuesList().toArray();
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { kItemsFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return kItemsFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
			{
				if (!isDataFlavorSupported(flavor))
				{
					throw new UnsupportedFlavorException(flavor);
				}
				return items;
			}
		};
	}

	public boolean canImport(TransferSupport support)
	{
		return support.isDrop() && support.isDataFlavorSupported(kItemsFlavor) && list.getModel() instanceof DefaultListModel;
	}

	public boolean importData(TransferSupport support)
	{
		if (!canImport(support))
		{
			return false;
		}
		try
		{
			Object[] items = (Object[]) support.getTransferable().getTransferData(kItemsFlavor);
			int index = ((JList.DropLocation) support.getDropLocation()).getIndex();
			doActualDrop(this, (DefaultListModel) list.getModel(), index, items, list);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Inserts the items at the index and selects them.
	 */
	protected void doActualDrop(TransferHandler handler, DefaultListModel model, int index, Object[] items, JList target)
	{
		int at = Math.max(0, Math.min(index, model.getSize()));
		addIndex = at;
		addCount = items.length;
		for (int i = 0; i < items.length; i++)
		{
			model.add(at + i, items[i]);
		}
		target.setSelectionInterval(at, at + items.length - 1);
	}

	protected void exportDone(JComponent source, Transferable data, int action)
	{
		cleanup(source, action);
	}

	/**
	 * After a move, removes the items from their old places.
	 */
	protected void cleanup(JComponent component, int action)
	{
		if (action == MOVE && selectedIndices != null && list.getModel() instanceof DefaultListModel)
		{
			DefaultListModel model = (DefaultListModel) list.getModel();
			if (addCount > 0)
			{
				for (int i = 0; i < selectedIndices.length; i++)
				{
					if (selectedIndices[i] >= addIndex)
					{
						selectedIndices[i] += addCount;
					}
				}
			}
			for (int i = selectedIndices.length - 1; i >= 0; i--)
			{
				model.remove(selectedIndices[i]);
			}
		}
		selectedIndices = null;
		addIndex = -1;
		addCount = 0;
	}
}
