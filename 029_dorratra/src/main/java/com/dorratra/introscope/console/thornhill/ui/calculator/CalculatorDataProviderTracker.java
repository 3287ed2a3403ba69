/*
 * Builds a calculator data query from the calculator ID, the requested historical range and the
 * agent specifier, and hands it to the calculator data manager to run asynchronously. Results are
 * not returned from the query call; they flow into the asynchronous result set kept by the base
 * tracker. The manager is looked up again on every query through the message service factory,
 * using the tracker's post office. A calculator that cannot be found is reported as a
 * MetricQueryException that carries a localized message and the original cause.
 */
package com.dorratra.introscope.console.thornhill.ui.calculator;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricdata.CalculatorDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.ICalculatorDataManager;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.AAsyncMetricDataDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.event.EventPump;

/**
 * @overview
 * Data provider tracker that queries the data of a calculator
 * asynchronously through the calculator data manager.
*/

public class CalculatorDataProviderTracker extends AAsyncMetricDataDataProviderTracker {

	/**
	 * Identifies the calculator that every query from this tracker asks about; it is fixed at
	 * construction.
	 */
	private final ESECalculatorID fCalculatorID;
	
	// a specifier that ignores domains and identifies physical agents using qualified (@link com.dorratra.introscope.spec.metric.AgentName)
	private final IAgentNameSpecifierIgnoringDomain fAgentLens; 
	
	public CalculatorDataProviderTracker(SessionToken sessionToken,
			EventPump pEventPump, 
			IDataProviderTrackerAdapter adapter, 
			IConnectionManager pConnectionManager,
			IPreferencesManager pPrefsManager,
			ESECalculatorID calculatorID,
			IAgentNameSpecifierIgnoringDomain agentLens) {
		super(sessionToken, pEventPump, adapter, pConnectionManager, pPrefsManager, null);
		
		fCalculatorID= calculatorID;
		fAgentLens= agentLens;
	} 

	/**
	 * Base-class hook that runs one query for the given range; it only submits the query, and the
	 * data arrives later in the base result set.
	 */
	@Override
	protected void executeQuery(HistoricalQueryRange historicalRange)
			throws ConnectionException, MetricQueryException,
			IllegalSessionException, ServiceException {
		
		// The lookup sits outside the try, so its ConnectionException or ServiceException reaches
		// the caller unwrapped.
		ICalculatorDataManager asyncManager= getCalculatorManager();
		
		try {
			// The same calculator ID and agent specifier go into each query; only the historical
			// range changes from call to call.
			CalculatorDataQuery cdQuery= new CalculatorDataQuery(fCalculatorID, historicalRange, fAgentLens);
			
			asyncManager.executeAsyncQuery(getSessionToken(), cdQuery, getAsyncMetricDataResultSet());
			
		} catch (ConstructNotFoundException x) {
			// Only ConstructNotFoundException is translated here; the calculator ID fills the
			// localized message and the cause is kept.
			throw new MetricQueryException(
					Messages.getString("CalculatorDataProviderTracker.CalculatorRetrieveError_Log", fCalculatorID), x);
		} 
	}
	
	/**
	 * Nothing is cached, so each query gets the service that the post office supplies at that
	 * moment.
	 */
	private ICalculatorDataManager getCalculatorManager() 
	throws ConnectionException, ServiceException {
		return MessageServiceFactory2.getService(
				getPostOffice(), 
				ICalculatorDataManager.class);
	}	
}
