/*
 * Table sorter for the grouped model. When a column's comparator is a GroupedComparator, it sets
 * that comparator's direction from the column's current sorting status before handing it back.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.ui.swing.table.TableSorter_v2;

import java.util.Comparator;

public class GroupedTableSorter extends TableSorter_v2
{
	private static final long serialVersionUID = 6018061405403427220L;

	public GroupedTableSorter(GroupedAlertMetricTableModel model)
	{
		super(model);
	}
	
	@Override
	protected Comparator getComparator(int column)
	{
		Comparator comp = super.getComparator(column);
		
		if (comp instanceof GroupedType.GroupedComparator<?, ?>)
		{
			GroupedType.GroupedComparator<?,?> gComp = (GroupedType.GroupedComparator<?,?>) comp;
			// Only status -1 sets descending; any other status, unsorted included, sets ascending.
			int direction = getSortingStatus(column);
			// -1 is the descending sort status
			if (direction == -1)
			{
				gComp.setAscending(false);
			}
			else
			{
				gComp.setAscending(true);
			}
			
			return gComp;
		}

		return comp;
	}		
}
