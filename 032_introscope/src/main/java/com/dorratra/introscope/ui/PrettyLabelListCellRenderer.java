package com.dorratra.introscope.ui;

import com.dorratra.ui.swing.IPrettyLabel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.eclipse.core.runtime.Platform;

/**
 * Shows each item of a list or combo box by its pretty label: the item itself when it is an
 * IPrettyLabel, else the IPrettyLabel that the platform's adapter factories make for it; items with
 * none show their text.
 */
public class PrettyLabelListCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		IPrettyLabel label = null;
		if (value instanceof IPrettyLabel)
		{
			label = (IPrettyLabel) value;
		}
		else if (value != null)
		{
			label = Platform.getAdapterManager().getAdapter(value, IPrettyLabel.class);
		}
		if (label != null)
		{
			setText(label.getText());
		}
		return this;
	}
}
