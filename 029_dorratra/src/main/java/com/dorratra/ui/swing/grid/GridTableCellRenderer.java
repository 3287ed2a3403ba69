/*
 * Renders grid cells: the superclass does the default drawing, and then the BLUE style overrides
 * the colours with striped rows and an inverted selected row, while PLAIN keeps whatever the
 * superclass set. setValue turns a MultilineString into HTML with one line per break, shows an
 * Icon value as an icon alone, and passes any other value to the superclass. One renderer
 * component is reused for every cell, so each branch resets the text or icon the previous cell may
 * have left. BooleanRenderer draws Boolean cells as check boxes in the table's own colours.
 */
package com.dorratra.ui.swing.grid;

import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of a grid in a style: for BLUE, dark blue text on rows that alternate white and
 * light blue, and white text on dark blue for the selected rows. Multi-line values are drawn over
 * several lines.
 */
public class GridTableCellRenderer
	extends TooltipSavyTableCellRenderer
{
	private static final long serialVersionUID = 2722718226233232046L;

	public enum Style
	{
		PLAIN, BLUE
	}

	/**
	 * Background of selected rows in the BLUE style; unselected rows use it as their text colour.
	 */
	protected static final Color kSelectedColor = new Color(0, 51, 102);

	/**
	 * Background of even-numbered rows in the BLUE style.
	 */
	protected static final Color kUnSelectedColorBlue = new Color(230, 238, 247);

	private final Style fStyle;

	/**
	 * Whether the cell drawn last is selected.
	 */
	protected boolean fSelected;

	public GridTableCellRenderer(Style style)
	{
		fStyle = style;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
		int column)
	{
		// The superclass runs first so that the BLUE colours set below replace the ones it set.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		fSelected = isSelected;
		if (fStyle == Style.BLUE)
		{
			if (isSelected)
			{
				setBackground(kSelectedColor);
				// fSelectedColor holds the text colour chosen here; setForeground applies it once
				// both branches have set it.
				fSelectedColor = kUnSelectedColorWhite;
			}
			else
			{
				// Row 0 gets light blue, row 1 white, row 2 light blue again, giving the stripes.
				setBackground(row % 2 == 0 ? kUnSelectedColorBlue : kUnSelectedColorWhite);
				fSelectedColor = kSelectedColor;
			}
			setForeground(fSelectedColor);
		}
		return this;
	}

	protected void setValue(Object value)
	{
		if (value instanceof MultilineString)
		{
			StringBuilder html = new StringBuilder("<html>");
			String[] lines = ((MultilineString) value).getLines();
			for (int i = 0; i < lines.length; i++)
			{
				if (i > 0)
				{
					html.append("<br>");
				}
				// The & is escaped before the < so the & in the new "&lt;" is not escaped again:
				// "a<b&c" becomes "a&lt;b&amp;c".
				html.append(lines[i].replace("&", "&amp;").replace("<", "&lt;"));
			}
			setText(html.append("</html>").toString());
			// The icon is cleared because the component may still carry the icon of the cell drawn
			// before.
			setIcon(null);
		}
		else if (value instanceof javax.swing.Icon)
		{
			setText("");
			setIcon((javax.swing.Icon) value);
		}
		else
		{
			setIcon(null);
			super.setValue(value);
		}
	}

	/**
	 * Draws Boolean cells as check boxes.
	 */
	public static class BooleanRenderer
		extends JCheckBox
		implements TableCellRenderer
	{
		private static final long serialVersionUID = -5553596950993683640L;

		public BooleanRenderer()
		{
			// Centers the box in the cell; with the border hidden and the box opaque, the cell
			// shows just a box on the row colour.
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(false);
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// Only a true Boolean is checked; null and any other value show an empty box.
			setSelected(Boolean.TRUE.equals(value));
			return this;
		}
	}
}
