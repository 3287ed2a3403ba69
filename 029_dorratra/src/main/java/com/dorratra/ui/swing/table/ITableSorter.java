package com.dorratra.ui.swing.table;

/**
 * A table model that shows another's rows in another order.
 */
public interface ITableSorter
{
	/**
	 * @return the row of the underlying model shown at the row of the view
	 */
	public int getSortIndex(int viewRow);
}
