/*
 * Receives Catalyst notifications for the application map and turns reported problems into state
 * changes on the service that owns the callback. The service creates the callback through
 * newCallback when it opens a notification. Subclasses add the handling for host and alert data.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.catalyst;

import com.dorratra.apm.catalyst.common.ACatalystNotification;
import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.CatalystProblem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public abstract class AAppMapCatalystCallback extends ACatalystNotification
{
	/**
	 * The service whose connection and timeout state these callbacks change.
	 */
	protected final AAppMapCatalystService fExecutor;
	protected final IModuleFeedbackChannel fLog;
	
	public AAppMapCatalystCallback( AAppMapCatalystService parent, IModuleFeedbackChannel log )
	{
		fExecutor = parent;
		fLog = log;
	}

	/**
	 * Writes one debug line per alert: element id, summary in parentheses, then "cleared" or an
	 * empty string. Callers check isDebugEnabled before calling.
	 */
	protected void logAlerts( Alert[] alerts )
	{
		for ( Alert a : alerts )
		{
			fLog.debug( String.format( "%s (%s): %s", a.getMdrElementId(), a.getSummary(), ( a.isCleared() ? "cleared" : "" ) ) );
		}
	}
	
	public void reportProblem( CatalystProblem problem ) throws ConnectionException
	{
		if ( fLog.isDebugEnabled() ) fLog.debug( Messages.getString( "CatalystCallback.DebugReportProblem", problem ) );

		switch ( problem.getProblemId() )
		{
			case 2:
				// Data Source has timed out: notify the executor
				fExecutor.notifyCatalystTimeout();
				break;
				
			case 5:
				// Catalyst has stopped: stop the executor
				fExecutor.setCatalystInactive();
				break;
				
			case 12:
				// Lost connection to the Data Source: notify the executor
				fExecutor.notifyCatalystDisconnect();
				break;
				
			case 13:
				// Reconnected to the Data Source: notify the executor
				fExecutor.notifyCatalystReconnect();
				break;
				
			// Any other problem id leaves the service state unchanged; subclasses can handle
			// further ids after calling this method.
			default:
				break;
		}
	}
}
