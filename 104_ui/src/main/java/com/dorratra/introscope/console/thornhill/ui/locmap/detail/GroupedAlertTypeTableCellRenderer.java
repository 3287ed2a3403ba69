/*
 * Renders the alert-type column of the grouped table. It unwraps a GroupedAlertType to its
 * AlertType for the base icon renderer, then sets the tooltip that the model gives for the cell.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.util.StringUtils;

import java.awt.Component;

import javax.swing.JTable;

public class GroupedAlertTypeTableCellRenderer extends AlertType.AlertTypeTableIconCellRenderer
{
	private static final long serialVersionUID = 6773900167771466144L;
	private final GroupedAlertMetricTableModel fModel;
	private final GroupedTableSorter fSorter;
	
	public GroupedAlertTypeTableCellRenderer(GroupedAlertMetricTableModel model, GroupedTableSorter sorter)
	{
		fModel = model;
		fSorter = sorter;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof GroupedAlertType)
		{
			GroupedAlertType gs = (GroupedAlertType) value;
			value = gs.getValue();
		}

		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// The view row is mapped through the sorter because the model's tooltips are indexed by
		// the model's own rows.
		int unsortedRow = fSorter.getSortIndex(row);
		
		String stringVal = fModel.getTooltip(unsortedRow, column);
		if (!StringUtils.isEmpty(stringVal))
		{
			setToolTipText(stringVal);
		}

		return this;
	}

	@Override
	protected void setValue(Object value)
	{
		// Unwrapping here as well means the base renderer never receives the wrapper, whichever
		// path passes the value.
		if (value instanceof GroupedAlertType)
		{
			GroupedAlertType gs = (GroupedAlertType) value;
			value = gs.getValue();
		}

		super.setValue(value);
	}
}
