package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a row of the location map's content list with its icon and name.
 */
public class ContentListCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ContentRowType)
		{
			ContentRowType row = (ContentRowType) value;
			setText(row.getName());
			setIcon(row.getIcon());
		}
		return this;
	}
}
