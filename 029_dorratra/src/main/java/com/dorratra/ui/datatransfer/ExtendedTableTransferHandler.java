/*
 * Turns the selected rows of a JTable into plain text for copying: cells split by tabs, one line
 * per row, every column in view order. Only copying is offered, and a null transferable (not a
 * table, or nothing selected) means nothing is exported.
 */
package com.dorratra.ui.datatransfer;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies the selected rows of a table as text: tab-separated cells, one line a row.
 */
public class ExtendedTableTransferHandler
	extends TransferHandler
{
	private static final long serialVersionUID = -6683622347981707716L;

	public int getSourceActions(JComponent component)
	{
		return COPY;
	}

	protected Transferable createTransferable(JComponent component)
	{
		if (!(component instanceof JTable))
		{
			return null;
		}
		JTable table = (JTable) component;
		int[] rows = table.getSelectedRows();
		if (rows.length == 0)
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int row : rows)
		{
			for (int column = 0; column < table.getColumnCount(); column++)
			{
				if (column > 0)
				{
					text.append('\t');
				}
				Object value = table.getValueAt(row, column);
				// A null cell becomes empty text so each line keeps one field per column; e.g. a
				// row of "a", null, "c" gives "a\t\tc\n".
				text.append(value == null ? "" : value.toString());
			}
			text.append('\n');
		}
		return new StringSelection(text.toString());
	}
}
