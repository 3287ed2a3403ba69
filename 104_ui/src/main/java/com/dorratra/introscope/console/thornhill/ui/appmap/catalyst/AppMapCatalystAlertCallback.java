/*
 * Passes Catalyst host and alert results to the alert manager, which is also the service that runs
 * the queries. Each update first calls notifyDataReceived. That switches the service to the steady
 * timeout limit, resets the timeout count and moves a timed-out service back to active. A database
 * host starts a follow-up alert query and registers a map entry and the host. Alerts are sorted
 * into cleared and raised.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.catalyst;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.apm.catalyst.common.CatalystProblem;
import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Callback used by AppMapCatalystAlertManager
 */
public class AppMapCatalystAlertCallback extends AAppMapCatalystCallback
{

    /**
     * The same object as fExecutor, kept with its concrete type so the manager's own methods can
     * be called.
     */
    private final AppMapCatalystAlertManager fCatalystAlertManager;
	
	public AppMapCatalystAlertCallback(AppMapCatalystAlertManager appMapCatalystAlertManager, TypeViewerHelper helper)
	{
		super(appMapCatalystAlertManager, helper.getFeedback());
		fCatalystAlertManager = appMapCatalystAlertManager;
	}

	public void updateHostInfo( ComputerSystem host ) throws ConnectionException
	{
		if (fLog.isDebugEnabled()) fLog.debug( Messages.getString( "CatalystCallback.DebugUpdateHostInfo", host ) ); //$NON-NLS-1$
		fExecutor.notifyDataReceived();
		// A host that is not a database still counts as received data but is otherwise ignored.
		if(host instanceof Database) {
			//new request for alerts with exact information of the database returned in the host
			Database dbHost = ((Database)host);
			// startAlertQuery only queues the request and returns, and does nothing while the
			// service is inactive.
			fExecutor.startAlertQuery(new ComputerSystem[] { dbHost });
			fCatalystAlertManager.createMapEntry(dbHost.getDatabaseId());
			fCatalystAlertManager.addHost(host);
		}
	}

	public void updateNewAlerts( Alert[] alerts ) throws ConnectionException
	{
		if (fLog.isDebugEnabled())
		{
			fLog.debug( Messages.getString( "CatalystCallback.DebugUpdateNewAlerts", alerts.length ) ); //$NON-NLS-1$		
			logAlerts( alerts );
		}
		
		fExecutor.notifyDataReceived();
		// An empty array still resets the timeout count, because notifyDataReceived runs first.
		for ( Alert a : alerts )
		{
			if (a.isCleared())
				fCatalystAlertManager.clearAlert( a );
			else
				fCatalystAlertManager.addAlert( a );
		}
	}

	public void updateAllAlerts( Alert[] alerts ) throws ConnectionException
	{
		if (fLog.isDebugEnabled())
		{
			fLog.debug( Messages.getString( "CatalystCallback.DebugUpdateAllAlerts", alerts.length ) ); //$NON-NLS-1$
			logAlerts( alerts );
		}
		
		fExecutor.notifyDataReceived();
		// One cleared alert with a null element id and a database host sets that node to NORMAL
		// instead of calling clearAlert. With any other host, or a null database id, the batch
		// changes nothing.
		if ( alerts.length == 1 && alerts[0].getMdrElementId() == null && alerts[0].isCleared() )
		{
			// A single cleared alert without an element marks the database node as normal
			ComputerSystem host = alerts[0].getHost();
			if ( host instanceof Database )
			{
				String databaseId = ((Database)host).getDatabaseId();
				if(databaseId != null )
					fCatalystAlertManager.setDbNodeStatus(databaseId,Alert.AlertSeverity.NORMAL );
			}
		} else {
			for ( Alert a : alerts ) {
				if (a.isCleared())
					fCatalystAlertManager.clearAlert( a );
				else
					fCatalystAlertManager.addAlert( a );
			}
		}
	}

	@Override
	public void reportProblem( CatalystProblem problem ) throws ConnectionException
	{
		super.reportProblem( problem );

		// The superclass call runs first, so state handling for the other problem ids still
		// applies. Id 7 is only logged, with the problem message.
		if ( problem.getProblemId() == 7 )
		{
			fLog.debug(Messages.getString( "CatalystCallback.DebugReportProblem.UnRecognizedDatabase", problem.getMessage() )); //$NON-NLS-1$
		}
	}
	
	
	

}
