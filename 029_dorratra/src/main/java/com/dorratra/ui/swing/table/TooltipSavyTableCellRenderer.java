package com.dorratra.ui.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer whose tooltip is the cell's text. Subclasses can set the text color through
 * {@link #fSelectedColor}; null leaves the table's.
 */
public class TooltipSavyTableCellRenderer
	extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 4311545922549702747L;

	protected static final Color kUnSelectedColorWhite = Color.WHITE;

	/**
	 * The color the text is painted in, null for the table's.
	 */
	protected Color fSelectedColor;

	public TooltipSavyTableCellRenderer()
	{
		super();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
		int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String text = getText();
		setToolTipText(text == null || text.length() == 0 ? null : text);
		return this;
	}

	protected void paintComponent(Graphics g)
	{
		if (fSelectedColor != null)
		{
			setForeground(fSelectedColor);
		}
		super.paintComponent(g);
	}
}
