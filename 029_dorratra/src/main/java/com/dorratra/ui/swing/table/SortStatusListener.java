package com.dorratra.ui.swing.table;

/**
 * Told when the columns a table is sorted by change.
 */
public interface SortStatusListener
{
	public void sortStatusChanged(TableSorter_v2 sorter);
}
