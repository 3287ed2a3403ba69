/*
 * Hides the agent column of the parent what's-interesting model by shifting every column index up
 * by one before delegating. As a result, view column 0 is the timestamp and the column count drops
 * from six to five.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.ui.IGenericServices;

public class TypeViewWhatsInterestingTableModel extends WhatsInterestingTableModel 
{

	private static final long serialVersionUID = 2145832358676354369L;

	private static final int kColumnsNotIncluded = 1; //agent name column is not included


	public TypeViewWhatsInterestingTableModel(IGenericServices genericServices, TransactionTracerUserInterface ttUserInterface, TransactionTraceDataModel dataModel) {
		super(genericServices, ttUserInterface, dataModel);
	}

	public Class getColumnClass(int columnIndex) {
		// For example, view column 4 maps to parent column 5, the message column.
		return super.getColumnClass(columnIndex + kColumnsNotIncluded);
	}

	public int getColumnCount() {
		return super.getColumnCount() - kColumnsNotIncluded;
	}

	public String getColumnName(int columnIndex) {
		return super.getColumnName(columnIndex + kColumnsNotIncluded);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return super.getValueAt(rowIndex, columnIndex + kColumnsNotIncluded);
	}
	
}
