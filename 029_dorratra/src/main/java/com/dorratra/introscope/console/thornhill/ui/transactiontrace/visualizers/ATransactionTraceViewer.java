package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceViewController;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.SimpleEventQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class handles a lot of the infrastructure required to implement a Transaction Trace Viewer
 * with a simple 'hookup' sequence. It also has a lot of methods that are useful in viewing completed
 * traces.
 * 
 * NOTE, however, that none of this functionality is required to complete the implementation of a
 * ThornhillUserInterface. This class's existence simply provides a outline for constructing many of
 * the ( almost entirely) optional components of a Transaction Trace Viewer.
 */
public abstract class ATransactionTraceViewer extends JPanel implements
	ITransactionTraceViewerV2, KThornhillConsoleStringsKeys 
	{

	/**
	 * The viewer needs to know about its associated view controller so that it
	 * may be notified whenever the displayed set of data changes.
	 */
	private TransactionTraceViewController fViewController;

	/**
	 * This reference is set upon viewer initialization and is available to
	 * clients for many purposes - e.g. generating metric queries.
	 */
	protected IGenericServices fGenericServices;

	/**
	 * This reference is set by the viewer and indicates whether or not the
	 * visualization implemented by this viewer is capable of displaying multiple 
	 * transaction traces.
	 */
	private boolean fIsMultipleTransactionViewingSupported;

	/**
	 * For use only by ITransactionTraceViewerV2 clients of this viewer.
	 */
	private String fName;

	/**
	 * This reference is set upon viewer initialization and is available to
	 * clients for many purposes - e.g. retrieving console preferences.
	 */
	private TransactionTracerUserInterface fTTUI;

	/**
	 * Used as a perf enhancement by getCorrelatedTraces. 
	 * Requirement: must not be null.
	 */
	private static final TransactionTraceData[] kEmptyTraceDataSet = new TransactionTraceData[0];

	/**
	 * Duration unit observer.
	 */
	protected TimeUnitsHelper fTimeUnits;

	/**
	 * Public, no-args constructor. Clients must call
	 * initialize() before any other call is made to the object.
	 */
	public ATransactionTraceViewer() {
		// A default helper is created here so that getDuration works before any
		// noticeDurationUnitsChange call.
		fTimeUnits = new TimeUnitsHelper();
	}

	//-----
	// members - initialization
	//-----
	
	/**
	 * NOTE: This constructor is ONLY called in cases where the plugin is built with
	 * now deprecated constructors for backwards compatibility. 
	 * @deprecated
	 * The caller should call the no-args constructor directly, then call initialize().
	 * @param genericServices
	 * @param transactionTracerUserInterface
	 * @param visualizerNameKey
	 */
	protected ATransactionTraceViewer(IGenericServices genericServices,
			TransactionTracerUserInterface transactionTracerUserInterface,
			String visualizerNameKey) {
		this(
				genericServices,
				transactionTracerUserInterface,
				visualizerNameKey,
				false);
	}

	/**
	 * NOTE: This constructor is ONLY called in cases where the plugin is built with
	 * now deprecated constructors for backwards compatibility. 
	 * @deprecated
	 * The caller should call the no-args constructor directly, then call initialize().
	 * @param genericServices
	 * @param transactionTracerUserInterface
	 * @param visualizerNameKey
	 * @param supportsMultipleTransactionViewing
	 */
	protected ATransactionTraceViewer(IGenericServices genericServices,
			TransactionTracerUserInterface transactionTracerUserInterface,
			String visualizerNameKey, boolean supportsMultipleTransactionViewing) {
		fIsMultipleTransactionViewingSupported = supportsMultipleTransactionViewing;
		try {
			// noticeInitialized runs while this superclass constructor is still executing, so
			// subclass field initializers have not run yet. Checked exceptions from it are wrapped
			// because this constructor declares none.
			initialize(genericServices, transactionTracerUserInterface);
		} catch (Exception ex) {
			throw new UnexpectedExceptionError(ex);
		}
		// On this path fTimeUnits is still null while noticeInitialized runs, so that hook must
		// not call getDuration here.
		fTimeUnits = new TimeUnitsHelper();
		// The name is resolved once from the localizer key; setName can replace it later.
		fName = genericServices.IGenericServices_getStringLocalizer()
			.IStringLocalizer_getLocalizedString(visualizerNameKey);
	}

	/**
	 * Clients should call this method when constructing the viewer that uses
	 * the default constructor.
	 * @param genericServices
	 * @param ttUI
	 * @throws Exception
	 */
	public final void initialize(
			IGenericServices genericServices, 
			TransactionTracerUserInterface ttUI) throws Exception {
		// Both fields are assigned before the hook runs, so noticeInitialized can rely on
		// getGenericServices and getTransactionTracerUserInterface.
		fGenericServices = genericServices;
		fTTUI = ttUI;
		noticeInitialized();		
	}

	/**
	 * Called after basic initialization has been performed.
	 * Subclasses should override or extend this method if they have any follow-up initialization
	 * to perform.
	 * @throws Exception
	 */
	protected void noticeInitialized() throws Exception {
		// NOP
	}
	
	//-----
	// members - add to ITTVV2
	//-----
	
	/**
	 * For use by extending ITTVV2 classes that are plugged into Thornhill.
	 * @return {@link TransactionTracerUserInterface} to which thos viewer belongs. 
	 */
	public final TransactionTracerUserInterface getTransactionTracerUserInterface() {
		return fTTUI;
	}

	/**
	 * @see ITransactionTraceViewerV2#getName()
	 */
	public final String getName() {
		// When the viewer is built with the no-args constructor, this stays null until setName is
		// called.
		return fName;
	}

	/**
	 * @see ITransactionTraceViewerV2#getComponent()
	 */
	public final JComponent getComponent() {
		return this;
	}

	/**
	 * @see ITransactionTraceViewerV2#setName(java.lang.String)
	 */
	public void setName(String name) {
		fName = name;
	}
	
	/**
	 * @see ITransactionTraceViewerV2#isTransactionFilterSupported()
	 */
	public boolean isTransactionFilterSupported() {
		return false;
	}

	/**
	 * @see ITransactionTraceViewerV2#isMultipleTransactionViewingSupported()
	 */
	public boolean isMultipleTransactionViewingSupported() {
		return fIsMultipleTransactionViewingSupported;
	}

	//-----
	// members - extensible
	//-----
	
	/**
	 * Derived classes can access this reference, among other purposes, in order to generate metric 
	 * queries.  
	 * @return {@link IGenericServices} used by this viewer (refs set at construction).
	 */
	protected final IGenericServices getGenericServices() {
		return fGenericServices;
	}

	/**
	 * Instances should immediately set this boolean member based on whether or
	 * not the visualization implemented by the viewer is capable of displaying
	 * multiple transaction traces.
	 * @param isMultipleTransactionViewingSupported
	 */
	protected void setMultipleTransactionViewingSupported(boolean isMultipleTransactionViewingSupported) {
		fIsMultipleTransactionViewingSupported = isMultipleTransactionViewingSupported;
	}

	/**
	 * Converts an indicated duration to a percentage value between 0 and 100,
	 * given an actual duration and an intended duration. Returns a transaction
	 * duration as a percentage of another (e.g. parent invocation) duration.
	 * 
	 * @param duration
	 * @param averageExecution
	 * @return BigDecimal value of the percentage.
	 */
	public BigDecimal getDurationPercentage(
			long duration,
			long averageExecution) {
		// The ratio is computed in double and rounded half-up to a whole number. For example, 1 of
		// 3 gives 33, 1 of 8 gives 12.5 which rounds to 13, and 300 of 200 gives 150, since the
		// result is not clamped to 100.
		BigDecimal percentage = null;

		// check for special cases
		if ((duration == 0) || (averageExecution == 0)) {
			// If either value is zero the result is 0, which avoids a division by zero.
			percentage = new BigDecimal(0);
		} else {
			// perform the percentage calculation.
			percentage = new BigDecimal(((new Long(duration)).doubleValue() * 100.0)
					/ (new Long(averageExecution)).doubleValue()).setScale(
					0,
					BigDecimal.ROUND_HALF_UP);
		}

		return percentage;
	}

	//-----
	// members - ITTVV2
	//-----

	/**
	 * @see ITransactionTraceViewerV2#setTransactionTraceViewController(com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceViewController)
	 */
	public void setTransactionTraceViewController(
			TransactionTraceViewController viewController) {
		fViewController = viewController;
	}

	/**
	 * @return The viewer's {@link TransactionTraceViewController} or null, if not has been set.
	 */
	public TransactionTraceViewController getTransactionTraceViewController() {
		return fViewController;
	}
	
	/**
	 * @deprecated Use {@link #getTransactionTraceViewController()}
	 * @return The viewer's {@link TransactionTraceViewController}
	 */
	public final TransactionTraceViewController getViewController() {
		return fViewController;
	}

	//-----
	// members
	//-----
	
	/**
	 * @see ITransactionTraceViewerV2#isEventDataSetSupported(com.dorratra.introscope.spec.server.beans.event.IEventData[])
	 */
	public boolean isEventDataSetSupported(IEventData[] data) {
		// Only the first element's type is checked, so the whole set is assumed to share one type.
		// A null or empty array returns false.
		if ((data != null) && (data.length != 0)) {
			String type = data[0].getEventType();
			return supportsEventType(type);
		} else {
			return false;
		}
	}

	/**
	 * Can override to fine tune the support.  The content manager 
	 * assumes that all data set are nice and pretty (i.e. some sort of
	 * element by element data transform)
	 * This method only sees a element type.
	 * @param type
	 * @return Returns true if the event list is not WhatsInteresting or a Trace List.
	 */
	protected boolean supportsEventType(String type) {
		// This dereferences fTTUI, so initialize must have run before it is called.
		return !"WhatsInteresting".equals(type) && 
			 !getTransactionTracerUserInterface().isStackTraceType(type);
	}

	/**
	 * This is a convenient method for either Swing or Eclipse SWT
	 * implementers to quickly get a correctly filtered list of 
	 * correlated transactions for a TransactionTrace. Correlated 
	 * Transactions are filtered for for snapshots in the event clamp.
	 * 
	 * @param ttd
	 * @return array of correlated traces or an empty array
	 * @throws QueryException
	 * @throws ConnectionException
	 * @throws IllegalSessionException
	 */
	protected final TransactionTraceData[] getCorrelatedTraces(
			TransactionTraceData ttd)
			throws QueryException, ConnectionException, IllegalSessionException {
		// ttd must be non-null.
		String originalEventID = ttd.getEventID();
		Assertion.wilyAssert(originalEventID != null);
		// If the assertion does not stop execution, a null event ID returns the shared empty array
		// and no query is issued.
		if (originalEventID == null) {
			return kEmptyTraceDataSet;
		}
		IEventData[] data;
		// Key-based correlation is used when deep correlation is enabled, or when both
		// show-total-duration and sum-all-trace-components are enabled.
		boolean isSumAllTraceComponents = this.fTTUI.getThornhillConsoleManager().getConsole().getPreferences().isShowTotalDuration() &&
									this.fTTUI.getThornhillConsoleManager().getConsole().getPreferences().isSumAllTraceComponents();
		boolean isDeepCorrelationEnabled = this.fTTUI.getThornhillConsoleManager().getConsole().getPreferences().isDeepCorrelationEnabled();
		
		if(isSumAllTraceComponents == false && isDeepCorrelationEnabled == false )
		{
			// The plain path correlates by the original event ID alone.
			data = fTTUI.getEventManager().executeClampedCorrelatedEventsQuery(
					fTTUI.getThornhillUserInterface().getCurrentSessionToken(),
					originalEventID);		
		}
		else
		{
			// The deep path first gathers the full transitive key set. A final query over the last
			// 30 days then fetches the events that match those keys.
			Set correlationKeys = getDeepCorrelatedKeys2(ttd);
			String query = buildCorrelationQuery(correlationKeys);
			HistoricalQueryRange timeRange = HistoricalQueryRange.getLast30Days();
			SimpleEventQuery eventQuery = new SimpleEventQuery(timeRange, query, true);
			data = fTTUI
						.getEventManager()
						.executeClampedCorrelatedEventsQuery(
								fTTUI.getThornhillUserInterface().getCurrentSessionToken(),
								eventQuery,
								originalEventID);
		}
		try {
			// If any returned event is not a transaction trace, the whole result is dropped and
			// logged, and an empty array is returned instead of a partial list.
			return TransactionTraceData.castEventsToTransactions(data);
		} catch (ClassCastException ex) {
			fGenericServices
					.IGenericServices_getModuleFeedback().verbose(ex);
			fGenericServices.IGenericServices_getModuleFeedback()
					.error(
							Messages
									.getString("ATransactionTraceViewer.CorrelatedTransactionsError_Log"));
			return kEmptyTraceDataSet;
		}
	}


	private Set getDeepCorrelatedKeys(TransactionTraceData ttd)
	{				
		HashSet correlationKeys = new HashSet(ttd.getCorrelationKeys());
		String[] allKeys = new String[correlationKeys.size()]; 	
		
		System.arraycopy(correlationKeys.toArray(),0,allKeys,0,correlationKeys.size());
		
		for (int i = 0; i < allKeys.length; i++)
		{
			String keyValuePair = allKeys[i];
			List traces = fViewController.getTransactionTraceDataModel().getTransactionTraceData();  
		    try{	    
		    	for(int j = 0; j < traces.size(); j++)
		    	{
		    		TransactionTraceData trace = (TransactionTraceData)traces.get(j);
		    		IEventData eventData = fTTUI.getEventManager().getEventData(trace.getEventID());
		    		Set keys = trace.getCorrelationKeys();
		    		if(eventData instanceof TransactionTraceData)
		        	{	    			        	
					trace = (TransactionTraceData)eventData;  
					keys = trace.getCorrelationKeys();
		        	}
					 
					 for (Iterator it = keys.iterator(); it.hasNext();) 
					 {
						 String keyPair = "";
						 keyPair = (String)it.next();
				   	     if (keys.contains(keyValuePair) && !keyPair.equalsIgnoreCase(keyValuePair))
							{ 	
								 if (!correlationKeys.contains(keyPair))
								 {
									 synchronized(correlationKeys)
									 {
										 String[] matchKey = new String[allKeys.length + 1];
										 System.arraycopy(allKeys,0,matchKey,0,allKeys.length);
									     matchKey[allKeys.length] = keyPair;
										 allKeys = new String[matchKey.length]; 
										 System.arraycopy(matchKey,0,allKeys,0,allKeys.length);
									     correlationKeys.add(keyPair);
									 }
								 }	     
							}
					 }		    	
		    	}	
		    }
		    catch (QueryException e) 
		    {
		    	fGenericServices.IGenericServices_getModuleFeedback().debug(e);
		    	fGenericServices.IGenericServices_getModuleFeedback().error(
						Messages.getString("ATransactionTraceViewer.CorrelationKeysError_Log"));
		    } 
		    catch (ConnectionException e) 
		    {
		    	fGenericServices.IGenericServices_getModuleFeedback().debug(e);
		    	fGenericServices.IGenericServices_getModuleFeedback().error(
						Messages.getString("ATransactionTraceViewer.CorrelationKeysError_Log"));
			}
	     }	 
		return correlationKeys; 
	}

	/**
	 * Repeatedly queries for correlated events and collects their correlation keys
	 * until no new keys are found.
	 */
	private Set getDeepCorrelatedKeys2(TransactionTraceData ttd)
	{				
		// The search starts from the trace's own keys. If there are none, the loop never runs and
		// an empty set is returned.
		HashSet correlationKeys = new HashSet(ttd.getCorrelationKeys());
		boolean isNewKeys = false;
		if(correlationKeys.size() > 0)	isNewKeys = true;
		
		while (isNewKeys)
		{	
			// Each pass queries with every key known so far, so the query grows each round. The
			// time range is rebuilt on every pass.
			String query = buildCorrelationQuery(correlationKeys);
			HistoricalQueryRange timeRange = HistoricalQueryRange.getLast30Days();
			SimpleEventQuery eventQuery = new SimpleEventQuery(timeRange, query, true);		
			try{	    
			    IEventData[] data = fTTUI.getEventManager().executeClampedCorrelatedEventsQuery(
						fTTUI.getThornhillUserInterface().getCurrentSessionToken(),
						eventQuery,
						ttd.getEventID());
			    // This is the set size before the pass. Keys are only ever added, so an unchanged
			    // size afterwards means the pass found nothing new and the loop stops.
			    int numOfKeys = correlationKeys.size();
			    
			    for(int i=0; i< data.length ; i++)
			    {
			    	// Returned events that are not transaction traces contribute no keys.
			    	if(data[i] instanceof TransactionTraceData)
			    	{	    			
			    		TransactionTraceData trace = (TransactionTraceData)data[i];  
			    		Set keys = trace.getCorrelationKeys();						    		
						 for (Iterator it = keys.iterator(); it.hasNext();) 
						 {
							 String keyPair = "";
							 keyPair = (String)it.next();
							 if (!correlationKeys.contains(keyPair))
							 {
								 synchronized(correlationKeys)
								 {
									 correlationKeys.add(keyPair);
								 }	
							 }	
						 }
			    	}
			    }
			    if(numOfKeys == correlationKeys.size()) isNewKeys = false;			   
			    }
			    catch (QueryException e) 
			    {
			    	fGenericServices.IGenericServices_getModuleFeedback().debug(e);
			    	fGenericServices.IGenericServices_getModuleFeedback().error(
							Messages.getString("ATransactionTraceViewer.CorrelationKeysError_Log"));
			    	// On any query failure the loop stops and the keys gathered so far are
			    	// returned. No exception reaches the caller.
			    	isNewKeys = false;
			    } 
			    catch (ConnectionException e) 
			    {
			    	fGenericServices.IGenericServices_getModuleFeedback().debug(e);
			    	fGenericServices.IGenericServices_getModuleFeedback().error(
							Messages.getString("ATransactionTraceViewer.CorrelationKeysError_Log"));
			    	isNewKeys = false;
				} catch (IllegalSessionException e) {
					fGenericServices.IGenericServices_getModuleFeedback().debug(e);
			    	fGenericServices.IGenericServices_getModuleFeedback().error(
							Messages.getString("ATransactionTraceViewer.CorrelationKeysError_Log"));
			    	isNewKeys = false;
				}
	     }	 
		return correlationKeys;
	}
	private String buildCorrelationQuery(Set correlationKeys)
	{	
		StringBuilder query = new StringBuilder(); 
		 for (Iterator it = correlationKeys.iterator(); it.hasNext();) 
		 {
			String keyValuePair = (String)it.next();
			// Each entry has the form key:value and is split at the first colon, so any later
			// colons stay inside the value.
			int separatorIndex = keyValuePair.indexOf(':');
			String value = keyValuePair.substring(separatorIndex + 1);
			// A value without a space is appended unchanged. For example, "host:web1" stays
			// host:web1, while "host:web 1" becomes host:"web 1".
			if (value.indexOf(' ') == -1) 
			{
				query.append(keyValuePair);
			} 
			else 
			{
				String key = keyValuePair.substring(0, separatorIndex);
				query.append(key);
				query.append(':');
				query.append('"');
				query.append(value);
				query.append('"');
			}
			// Terms are separated by spaces and a trailing space is left. The order follows the
			// set's iteration order, which a HashSet does not fix.
			query.append(' ');
		 } 		 
		 return query.toString();
	}

	/**
	 * Stores the new duration units.
	 * @param units
	 */
	public void noticeDurationUnitsChange(TimeUnitsHelper units) {
		// getDuration uses this helper from now on; values already computed are not refreshed.
		fTimeUnits = units;
	}
	
	/**
	 * @param tcData
	 * @return Returns the same as TimeUnitHelpers getDuration method.
	 */
	protected long getDuration( TransactionComponentData tcData ) {
		return fTimeUnits.getDuration( tcData );
	}
	
	/**
	 * Default implementation only logs a debug message.
	 * @param theData
	 */
	public void selectTrace(TransactionTraceData theData) {
		// Viewers that support selecting a trace override this method.
		fGenericServices.IGenericServices_getModuleFeedback().debug(
				Messages.getString("ATransactionTraceViewer.SelectTraceMethodError_Log"));  		
	}
}
