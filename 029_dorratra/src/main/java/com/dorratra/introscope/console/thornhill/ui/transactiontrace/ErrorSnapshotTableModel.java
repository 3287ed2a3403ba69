package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Creates the model, with appropriate data in it, for the Error table
 * 
 *
 */
public class ErrorSnapshotTableModel extends TransactionTraceTableModel
	implements KErrorTableColumnConstants {
	
	private static final long serialVersionUID = 8577515398934463076L;

	public ErrorSnapshotTableModel (IGenericServices genericServices, TransactionTracerUserInterface ttUserInterface, TransactionTraceDataModel dataModel) {
		super(genericServices, ttUserInterface, dataModel);
	}

	
	public Class getColumnClass(int columnIndex) {
		// Column classes come from KErrorTableColumnConstants; an index outside that array throws
		// ArrayIndexOutOfBoundsException.
		return KErrorTableColumnConstants.kTableColumnClasses[columnIndex];
	}

	/**
	 * Uses the supplied row and column to extract the appropriate bit of information out of the TransactionTrace.
	 * This can be the agent (retrieved from model),
	 * Request Time (the start time of the root component),
	 * URL (The first segment of the root resource, or the resource itself if it is not a metric prefix), or
	 * the error message of the trace.
	 */
	public Object getValueAt(final int rowIndex,final int columnIndex)
	{
		TransactionTraceData data = null;
		
		// If we are ALREADY on the Event Dispatch Thread, invokeAndWait would deadlock.
		final TransactionTraceData tempData[] = new TransactionTraceData[1];
		
		// In both branches getTransactionTraceData runs on the event dispatch thread. Off it,
		// invokeAndWait blocks until the row has been read, and the one-element array carries the
		// result out of the Runnable.
		if(SwingUtilities.isEventDispatchThread())
		{
			tempData[0] = getTransactionTraceData(rowIndex);
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						tempData[0] = getTransactionTraceData(rowIndex);										
					}
					
				});
				
			} 
			catch (InterruptedException e)
			{
				// After an interrupt or an exception inside run, tempData[0] stays null, and the
				// check below returns null.
				getGenericServices().IGenericServices_getModuleFeedback().error(e);
			}
			catch (InvocationTargetException e) 
			{
				getGenericServices().IGenericServices_getModuleFeedback().error(e);
			}
		}
		
		data = tempData[0];
		
		Assertion.wilyAssert(data != null);
		// Returns null even when the assertion is not enforced.
		if(data == null)
		{
			return null;
		}
		
		AgentMetricPrefix path = null;
		TransactionComponentData rootComponent = data.getRootComponent();
		try
		{
			// A resource that is not a metric prefix leaves path null, and the URL column then
			// shows the raw resource.
			path = AgentMetricPrefix.getAgentMetricPrefix(rootComponent.getResource());
		} 
		catch (BadlyFormedNameException e)
		{
			// not a problem, just keep going.
		}
		
		switch(columnIndex)
		{
			case 0: // agent
				return data.getAgent().getProcessURL();
			case 1: // call time
				// The start time is read as milliseconds since the epoch.
				return new Date(rootComponent.getStartTime());
			case 2: // URL
				if(path != null)
				{
					return path.getSegment(0);
				}
				else
				{
					return rootComponent.getResource();
				}
			case 3: // error message
				return getErrorMessage(data);
			default:
				// should never happen.
				Assertion.wilyAssert(false,Messages.getString(
						"ErrorSnapshotTableModel.BadColumnIndexError_Log"));
		}
		return null;
	}
	
	// returns the Error Message for the given transaction trace, or null if none found.
	static String getErrorMessage(TransactionTraceData data) {
		// Checks the root first, then follows only the first called component at each level. For
		// root -> A -> B with a message only on B, B's message is returned; a message on a sibling
		// of A is never found.
		TransactionComponentData component = data.getRootComponent();
		while (component != null) {
			String message = component.getParameterValue("Error Message");
			if (message != null) {
				return message;
			}
			// go to the first sub-component
			if (component.getSubNodeCount() == 0) {
				component = null;
			} else {
				component = component.getCalledComponent(0);
			}
		}
		// didn't find anything anywhere.... tell the caller
		return null;
	}
	
	
    /**
     * Returns the hard-coded number of columns.
     */
	public int getColumnCount() {
		// Must agree with kTableColumnClasses, kTableColumnHeaderKeys and the switch cases 0 to 3.
		return 4;
	}

    /**
     * This method takes takes in the index of a column in the table and returns the
     * Proper localized column name for that column. 
     */
	public String getColumnName(int columnIndex) {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
				KErrorTableColumnConstants.kTableColumnHeaderKeys[columnIndex]);
	}

}
