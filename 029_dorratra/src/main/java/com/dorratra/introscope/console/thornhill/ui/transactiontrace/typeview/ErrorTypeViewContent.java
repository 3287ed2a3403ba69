/*
 * Error visualization content for the type viewer, built on the trace data model that the viewer
 * owns. It passes the UI and the model to its superclass and supplies a table model that shows
 * those traces as errors.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ErrorVisualizationWindowContent;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.AbstractTableModel;

public class ErrorTypeViewContent extends ErrorVisualizationWindowContent 
{
	private static final long serialVersionUID = 8150986800612203993L;

	public ErrorTypeViewContent(ThornhillUserInterface ui, TransactionTraceDataModel model)
	{
		super(ui, model);
	}

	protected AbstractTableModel makeTableModel(IGenericServices genericServices, TransactionTraceDataModel ttDataModel) {
		// Each call builds a new TypeViewErrorTableModel from the generic services, the
		// transaction tracer UI and the shared model.
		return new TypeViewErrorTableModel(genericServices, getTransactionTracerUserInterface(), ttDataModel);
	}
}
