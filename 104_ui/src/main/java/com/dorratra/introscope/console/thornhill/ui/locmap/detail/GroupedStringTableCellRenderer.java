/*
 * Renders the metric-name column of the grouped table. A GroupedString is unwrapped to its string
 * before the base tooltip-aware renderer draws it, and a non-empty tooltip from the model is set
 * for the cell.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.util.StringUtils;

import java.awt.Component;

import javax.swing.JTable;

public class GroupedStringTableCellRenderer extends TooltipSavyTableCellRenderer
{
	private static final long serialVersionUID = 5275863884558861383L;
	private final GroupedAlertMetricTableModel fModel;
	private final GroupedTableSorter fSorter;
	
	public GroupedStringTableCellRenderer(GroupedAlertMetricTableModel model, GroupedTableSorter sorter)
	{
		fModel = model;
		fSorter = sorter;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof GroupedString)
		{
			GroupedString gs = (GroupedString) value;
			value = gs.getValue();
		}

		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Tooltips are looked up by model row, so the view row goes through the sorter first.
		int unsortedRow = fSorter.getSortIndex(row);
		
		String stringVal = fModel.getTooltip(unsortedRow, column);
		// When the model gives an empty tooltip, setToolTipText is not called.
		if (!StringUtils.isEmpty(stringVal))
		{
			setToolTipText(stringVal);
		}

		return this;
	}

	@Override
	protected void setValue(Object value)
	{
		if (value instanceof GroupedString)
		{
			GroupedString gs = (GroupedString) value;
			value = gs.getValue();
		}

		super.setValue(value);
	}
}
