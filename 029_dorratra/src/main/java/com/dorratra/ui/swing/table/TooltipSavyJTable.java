/*
 * Shows a per-cell tooltip. getToolTipText finds the cell under the mouse and prepares its
 * renderer. It returns the renderer's own tooltip if it has one, or the value's full text if the
 * rendered width overflows the cell. Otherwise it uses JTable's default. The constructors only
 * pass their arguments to JTable.
 */
package com.dorratra.ui.swing.table;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose tooltip over a cell is the cell renderer's, or else the cell's whole text when it
 * does not fit in the cell.
 */
public class TooltipSavyJTable
	extends JTable
{
	private static final long serialVersionUID = -9146315520934659806L;

	public TooltipSavyJTable()
	{
		super();
	}

	public TooltipSavyJTable(TableModel model)
	{
		super(model);
	}

	public TooltipSavyJTable(TableModel model, TableColumnModel columnModel)
	{
		super(model, columnModel);
	}

	public TooltipSavyJTable(Vector rowData, Vector columnNames)
	{
		// A null row list is replaced by an empty one, which gives a table with its columns but no
		// rows.
		super(rowData == null ? new Vector() : rowData, columnNames);
	}

	public String getToolTipText(MouseEvent event)
	{
		Point point = event.getPoint();
		int row = rowAtPoint(point);
		int column = columnAtPoint(point);
		// Either index is -1 when the point lies outside the rows or columns, for example below
		// the last row.
		if (row < 0 || column < 0)
		{
			return super.getToolTipText(event);
		}
		TableCellRenderer renderer = getCellRenderer(row, column);
		// Preparing the renderer fills it with this cell's value, so its tooltip and preferred
		// size describe this cell.
		Component component = prepareRenderer(renderer, row, column);
		if (component instanceof JComponent && ((JComponent) component).getToolTipText() != null)
		{
			return ((JComponent) component).getToolTipText();
		}
		Object value = getValueAt(row, column);
		if (value != null)
		{
			Rectangle cell = getCellRect(row, column, false);
			// For example, text needing 140 px in a 100 px column exceeds the cell, so its full
			// text is shown.
			if (component.getPreferredSize().width > cell.width)
			{
				return value.toString();
			}
		}
		return super.getToolTipText(event);
	}
}
