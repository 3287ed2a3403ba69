package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.TableColumn;

/**
 * Window content for the "Normal" view, which widens the timestamp column of the trace table.
 */
public class TransactionTracerVisualizationWindowContent extends VisualizationWindowContent implements KTableColumnConstants
{
	private static final long serialVersionUID = -4332611132267923031L;

	/*
	 * Constructor - this is used when we have to have a TransactionTracerVisualizationWindowContent without a TransactionTraceControllerActions
	 */
	public TransactionTracerVisualizationWindowContent(IGenericServices genericServices, TransactionTracerUserInterface ttUI, TransactionTraceSessionActions actions,
			TransactionTraceDataModel transactionTraceDataModel)
	{
		// Every constructor passes "Normal" to VisualizationWindowContent.
		super(genericServices, ttUI, actions, transactionTraceDataModel, "Normal");

	}

	/*
	 * Constructor - this is used when we have a TransactionTraceControllerActions and TransactionTraceController
	 */
	public TransactionTracerVisualizationWindowContent(IGenericServices genericServices, TransactionTracerUserInterface ttUI, TransactionTraceSessionActions actions,
			TransactionTraceControllerActions controllerActions, TransactionTraceController controller)
	{
		super(genericServices, ttUI, actions, controllerActions, controller, "Normal");
	}

	/**
	 * Create a TransactionTraceVisualizationWindowContent in the context of the given TransactionTraceDataModel. This would be used by callers who already have a TransactionTraceDataModel, independent
	 * of a TransactionTraceController (note that this constructor does not allow any special actions which are particular to a TransactionTraceController)
	 */
	protected TransactionTracerVisualizationWindowContent(ThornhillUserInterface ui, TransactionTraceDataModel dataModel)
	{
		super(ui, dataModel, "Normal");
	}

	/**
	 * Overridden to widen the Timestamp column.
	 */
	@Override
	protected void configureHeaderTableSizings()
	{
		// Runs after the superclass sizing so that the width set here takes precedence.
		super.configureHeaderTableSizings();

		// The guard skips tables with six or fewer columns, where column index 5 does not exist.
		// Column 5 is treated as the Timestamp column.
		if (fTraceDataTable.getColumnModel().getColumnCount() > 5)
		{
			TableColumn timestampColumn = fTraceDataTable.getColumnModel().getColumn(5);
			timestampColumn.setPreferredWidth(140);
		}
	}

}
