/*
 * Shows transaction trace events of subclass-chosen types for a selected agent or metric path
 * item, in a content panel with a status bar below it. displayItem resets state, records the
 * current item, and queues a historical event query on the console's event pump. When the range is
 * null or live, it also subscribes asynchronously to server pushes. Query results and live pushes
 * both update one shared data model on the Swing thread. Results for an item that is no longer
 * current, or that arrive after teardown, are dropped by checking fCurrentItem and fContent under
 * the object's lock.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentNameSpecifierFactory;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.event.EventQuery;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ATransactionTraceNotification;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ITransactionTraceService;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceCriteria;
import com.dorratra.introscope.spec.server.beans.transactiontrace.TransactionTraceNotification;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ResourceTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTypesTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToCreateTransactionTraceSubscriptionException;
import com.dorratra.introscope.spec.server.transactiontrace.UnableToStartTransactionTraceException;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * 
 * This is the abstract base class for the type viewers of the Thornhill
 * Console that display transaction trace data, such as the ErrorTypeViewer.
 * Each subclass supplies its own content and its own set of event types
 * for getting the data.
 *
 */
public abstract class AEventTypeViewer
	implements ITypeViewer,IHistoricalRangeStatusBar {
	private ThornhillUserInterface fUI;
	private TransactionTracerUserInterface fTTUI;
	private TransactionTraceDataModel fDataModel;
	private VisualizationWindowContent fContent;
	/**
	 * Handle of the live subscription; reset closes and clears it, and registerRefresher replaces
	 * it, possibly from different threads, hence volatile.
	 */
	private volatile TransactionTraceNotification fTraceNotification;
	/**
	 * Guarded by the object's lock; asynchronous tasks compare their captured item against it to
	 * detect a newer selection.
	 */
	private IThornhillItem fCurrentItem;
	private final HistoricalRangeStatusPanel fStatusBar;
	protected IGenericServices fGenericServices;
	private TypeViewerHelper fTypeViewerHelper;

	/**
	 * 
	 * @deprecated
	 */
	@Deprecated
	public AEventTypeViewer(ThornhillUserInterface ui) {
		this(ui, ui.getGenericServices());
	}
	
	public AEventTypeViewer(ThornhillUserInterface ui, IGenericServices genericServices) {
		fGenericServices = genericServices;
        fUI = ui;
        fTTUI = ui.getTransactionTracerUI();
        fDataModel = new TransactionTraceDataModel();
        fTypeViewerHelper = new TypeViewerHelper(fUI, fGenericServices, this);
        // createContent runs inside this superclass constructor, before any subclass field
        // initializers, so an override must not depend on subclass instance fields.
        fContent = createContent(ui, fDataModel);
        fStatusBar = new HistoricalRangeStatusPanel(ui.getGenericServices());
        fStatusBar.setStatusText("");
        // The status bar is added with the BorderLayout.SOUTH constraint, so the content returned
        // by createContent is expected to use a BorderLayout.
        fContent.add(fStatusBar, BorderLayout.SOUTH);
	}

    /**
     * Is the given ThornhillItem supported by this TypeViewer.
     * 
     * @param item The given ThornhillItem
     * @return true if the TypeViewer supports the given ThornhillItem, else false.
     */
	public boolean isSupported(IThornhillItem item) {
	    
	    // The localized process name is used as a plain substring test against the item's full
	    // name.
	    String clmProcessName = getStringLocalizer().IStringLocalizer_getLocalizedString("CloudMonitor_Metric_Process_Name");

	    //Virtualized Metric Path Filter
        if (item.getFullName() != null && item.getFullName().indexOf(clmProcessName) > -1) {
            // Any item whose full name contains that name is rejected before any type checks.
            return false;
        }
	    
		//Browser Metric Path Filter
		if (item.getFullName() != null && item.getType() instanceof MetricPathItemType) {
			// The cast relies on items of MetricPathItemType being ThornhillMetricPath instances.
			ThornhillMetricPath itemPath = (ThornhillMetricPath) item;
			AgentMetricPrefix metricPrefix = itemPath.getAgentMetricPrefix();
			// Metric paths whose first segment is Browser are rejected, using the case-insensitive
			// check in isBrowserMetricPath.
			if (isBrowserMetricPath(metricPrefix))
				return false;
		}

		//BAM and item type checker
		if (item instanceof IAgentItem
			&& ((IAgentItem) item).getOwningThornhillAgent().isBusinessApplicationMetricAgent()) {
			// Items owned by a business application metric agent are rejected. Otherwise only
			// agent and metric path item types are accepted.
			return false;
		}
		else if (!(item.getType() instanceof AgentItemType)
			&& !(item.getType() instanceof MetricPathItemType)) {
			return false;
		}
		return true;
	}

    /**
     * Return the ThornhillUserInterface for the TypeViewer.
     * @return the ThornhillUserInterface
     */
	protected ThornhillUserInterface getThornhillUserInterface() {
		return fUI;
	}

    /**
     * Return the Visual Component that is the output of this TypeViewer.
     * @return the Visual Component
     */
	public Component getComponent() {
		return fContent;
	}

	public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) {
		// Resetting first closes the previous subscription, clears the model and drops queued work
		// before the new item becomes current.
		reset();
		// The lock publishes the new item to the event pump and Swing threads that check it.
		synchronized (this) {
			fCurrentItem = item;
		}
		runAsyncQuery(item, historicalRange);
		if (historicalRange == null || historicalRange.isLive()) {
			// Only a null or live range gets push updates; a fixed historical range is queried
			// once.
			registerRefresher(item, historicalRange);
		}
	}
	
	

    public IHistoricalRangeStatusPanel getStatusPanel() {
		return fStatusBar;
	}

	private void registerRefresher(final IThornhillItem item, final HistoricalQueryRange historicalRange) {
		// The notification is created on the calling thread, while the subscribe call itself runs
		// asynchronously through the helper.
		fTraceNotification = new TransactionTraceNotification(getThornhillUserInterface().getMainPO(),
			new LiveEventNotification());
		final TransactionTraceCriteria traceCriteria = getTransactionTraceCriteria(item);

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Every listed failure is only logged at verbose level, so the viewer keeps
					// its queried data but receives no live updates.
					getTransactionTraceService().subscribeToTransactionTrace(
							getThornhillUserInterface().getCurrentSessionToken(), traceCriteria, fTraceNotification);
				} catch (UnableToStartTransactionTraceException e) {
					getModuleFeedback().verbose(e);
				} catch (UnableToCreateTransactionTraceSubscriptionException e) {
					getModuleFeedback().verbose(e);
				} catch (ConnectionException e) {
					getModuleFeedback().verbose(e);
				} catch (PermissionException e) {
					getModuleFeedback().verbose(e);
				} catch (IllegalSessionException e) {
					getModuleFeedback().verbose(e);
				}
				}
		};
		try {
			fTypeViewerHelper.executeAsync(runnable);
		} catch (InterruptedException e) {
			// If queueing is interrupted, the subscription is never requested and the interruption
			// is only logged at debug level.
			fTypeViewerHelper.getFeedback().debug(e);
		}
	}

	private ITransactionTraceService getTransactionTraceService() {
		// The service is looked up from the main connection on every call rather than cached.
		return MessageServiceFactory.getServiceSafe(getThornhillUserInterface().getMainPO(),
			ITransactionTraceService.class);
	}

	private void runAsyncQuery(final IThornhillItem item, final HistoricalQueryRange historicalRange) {
		IEventMarkedRunnable runnable = new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker eventMarker) {
				// Make sure we're still looking at the same item
				synchronized (AEventTypeViewer.this) {
					// A newer selection or a teardown since queueing makes the task skip the
					// query.
					if (!item.equals(fCurrentItem) || fContent == null)
						return;
				}
				queryForTransactions(item, historicalRange);
			}
		};
		// The wait cursor is shown as soon as the query is queued; queryForTransactions restores
		// the default cursor in its finally block.
		fContent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The query runs later on the console's event pump thread, so the blocking server call
		// stays off the caller's thread.
		fUI.getConsole().getEventPumpManager().getEventPump().invokeLater(runnable);
	}

	/**
	 * Called by the constructor. Create the content for the type viewer.
	 */
	protected abstract VisualizationWindowContent createContent(ThornhillUserInterface ui,
		TransactionTraceDataModel dataModel);

    /**
     * Tear down the AEventTypeViewer.
     */
	public synchronized void teardown() {
		// Setting fContent to null marks the viewer as torn down, which makes pending query and
		// result tasks return early.
		if (fContent != null) {
			fContent.tearDown();
			fContent = null;
		}
		fTypeViewerHelper.teardown();
		// reset also closes any live subscription, so no more pushes reach the cleared model.
		reset();
	}

    /**
     * Reset the AEventTypeViewer.
     */
	public void reset() {
		// Not synchronized; clears the model, closes and forgets the subscription, and empties the
		// helper's queue of async tasks.
		fDataModel.clearTransactionTraceData();
		if (fTraceNotification != null) {
			fTraceNotification.close();
			fTraceNotification = null;
		}
		fTypeViewerHelper.clearAsyncQueue();
	}

	protected IStringLocalizer getStringLocalizer() {
		return fTTUI.getStringLocalizer();
	}

	/**
	 * Fetch the string representation of the event types that this TypeViewer is viewing.
	 */
	protected abstract String[] getEventTypes();

	private IAgentNameSpecifierIgnoringDomain getAgentFromThornhillItem(IThornhillItem item) {
		if (item instanceof IAgentNameSpecifierFactory) {
			// Items that cannot supply an agent name specifier give null, which is passed on as
			// the criteria's agent.
			return ((IAgentNameSpecifierFactory) item).getAgentNameSpecifierIgnoringDomain();
		}
		return null;
	}

	private TransactionTraceCriteria getTransactionTraceCriteria(IThornhillItem item) {
		List<ITransactionTraceFilter> filters = new ArrayList<ITransactionTraceFilter>();
		// The event-type filter is always present; a metric path adds a second filter on its path
		// URL.
		filters.add(new TransactionTypesTraceFilter(getEventTypes()));

		//If the selected Metric Path has a resource, add one more filter.
		if (item.getType() instanceof MetricPathItemType) {
			ThornhillMetricPath path = (ThornhillMetricPath) item;
			String pathURL = path.getAgentMetricPrefix().getPathURL();
			filters.add(new ResourceTraceFilter(pathURL));
		}
		
		ITransactionTraceFilter filter;
		if (filters.size() == 0) {
			filter = filters.get(0);
		} else {
			// With one or two filters, they are wrapped in an AND filter, so a trace must match
			// the event types and, for a metric path, the resource as well.
			filter = new AndTransactionTraceFilter(filters.toArray(new ITransactionTraceFilter[filters.size()]));
		}
	
		TransactionTraceCriteria criteria = new TransactionTraceCriteria(getAgentFromThornhillItem(item), filter, -1,
			Integer.MAX_VALUE, false);
		// Cluster expansion follows the same overridable flag used for the historical event query.
		criteria.setExpandClusterAgentQueries(isExandClusterAgentQueries());
		return criteria;
	}

	/**
     * Execute an event query for the given item and set the result in the model.
     */
	private void queryForTransactions(final IThornhillItem item, HistoricalQueryRange historicalRange) {
		try {
			if (!getThornhillUserInterface().getAllManagersHandle().getNexusManager().isLoggedIn()) {
				// When not logged in the method returns silently, and the finally block still
				// restores the cursor.
				return;
			}

			if (historicalRange == null || historicalRange.isLive()) {
				// A live or null range is queried as the last 20 minutes, the same window that
				// live pushes prune to.
				historicalRange = HistoricalQueryRange.getLast20Minutes();
			}

			MetricPrefix metricPrefix;
			ThornhillAgent agent;
			// An agent item queries the root prefix under its agent name; a metric path uses its
			// owning agent and its own prefix; any other type is logged and not queried.
			if (item.getType() instanceof AgentItemType) {
				agent = (ThornhillAgent) item;
				metricPrefix = MetricPrefix.getMetricPrefix(agent.getAgentName(), AgentMetricPrefix
						.getRootAgentMetricPrefix());
			} else if (item.getType() instanceof MetricPathItemType) {
				ThornhillMetricPath path = (ThornhillMetricPath) item;
				agent = path.getOwningThornhillAgent();
				metricPrefix = path.getMetricPrefix();
			} else {
				getModuleFeedback().error(Messages.getString("AEventTypeViewer.CreateEventQueryError_Log", item));
				return; // can't query
			}
	
			try {
				EventQuery eventQuery = new EventQuery(
						historicalRange,
						metricPrefix,
						getEventTypes(),
						true);
				eventQuery.setExpandClusterAgentQueries(this.isExandClusterAgentQueries());
				// The blocking event query runs on the event pump thread, and its headers are cast
				// to trace data before being handed to Swing.
				TransactionTraceData[] data = TransactionTraceData.castEventHeadersToTransactions(fTTUI.getEventManager()
						.executeEventQuery(fUI.getCurrentSessionToken(), eventQuery));
				fStatusBar.setStatusText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("typeviewer.Searching")); 
	
				final ThornhillAgent finalAgent = agent;
				
				// The model is changed only on the Swing thread, where setTransactionTraceData
				// checks again that the item is still current.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setTransactionTraceData(item, finalAgent, data);
					}});
				
	            return;
	        }
			catch (QueryException qe) {
				getFeedback().error(Messages.getString("AEventTypeViewer.BadQueryError_Log"), qe); 
				return;
			} catch (ConnectionException e) {
				// A lost connection is logged at debug level and the console is asked to exit
				// asynchronously; the method then ends through finally.
				getFeedback().debug(e);
				fUI.exitAsync();
			} catch (IllegalSessionException e) {
				getFeedback().error(Messages.getString("AEventTypeViewer.InvalidSessionToken_Log", fUI.getCurrentSessionToken(), e.getToken())); 
				// An invalid session is logged with both the current and the rejected token, then
				// rethrown as an unchecked error.
				throw new UnexpectedExceptionError(e);
			}
		} finally {
			// After a teardown fContent is null, so there is no panel whose cursor needs
			// restoring.
			if (fContent != null)
				fContent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Whether the event and trace queries should be expanded across cluster agents.
	 */
	protected boolean isExandClusterAgentQueries() {
		// Defaults to true; subclasses may override it to keep queries on the named agent only.
		return true;
	}

	protected IModuleFeedbackChannel getFeedback() {
		return fUI.getGenericServices().IGenericServices_getModuleFeedback();
	}

	private void setTransactionTraceData(IThornhillItem item, ThornhillAgent agent, TransactionTraceData[] data) {
		// Must run on the Swing thread, because it changes the model that the table reads.
		SwingAssertion.assertSwingSafe();
		synchronized (this) {
			if (!item.equals(fCurrentItem) || fContent == null)
				return;
		}
		
		int totalResults = -1;
		int dataLength = -1;

		totalResults = TransactionTraceData.getClampedTotalResults((IEventDataHeader[]) data);
		// If the clamped total equals the array length, every entry is used; otherwise the last
		// entry is left out. For example, a total of 1000 with 51 entries adds at most 50.
		dataLength = totalResults == data.length ? data.length : data.length - 1;

		// Clamping before adding removes model entries that are missing from this result set, so
		// the view matches the new query.
		clampTransactionData(data); // clamping model to remove duplicate/outdated data
		
		for (int i = 0; i < dataLength; i++) {
			// The contains check keeps traces that were already in the model from being added
			// twice.
			if (!fDataModel.contains(data[i]))
				fDataModel.addTransactionTraceData(data[i]);
		}

		String status = "";
		// When the total equals the entries used, the status shows only the model count; otherwise
		// it shows both the total and the count.
		if (totalResults == dataLength) {
			status = fUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"ITTLoadingStatusBarText", Integer.toString(fDataModel.getTransactionTraceDataCount()));
		} else {
			status = fUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"ITTLoadingStatusBarTextWithLimit", Integer.toString(totalResults), Integer.toString(fDataModel.getTransactionTraceDataCount()));
		}
		fStatusBar.setStatusText(status);
	}
	
	/**
	 * Keeps the newest maxResults entries by repeatedly removing index 0. For example, 120 entries
	 * with a maximum of 100 removes the first 20. A maxResults of zero or less disables clamping.
	 */
	public void clampTransactionData(int maxResults) {
		List<TransactionTraceData> clientData = fDataModel.getTransactionTraceData();
		int clientDataSize = clientData.size();
		
		if (maxResults > 0 && clientDataSize > maxResults) {
			int offset = clientDataSize - maxResults;
			// remove the oldest entries; each removal shifts the rest to the front
			for (int i = 0; i < offset; i++) {
				fDataModel.removeTransactionDataAt(0);
			}
		}
	}
		
        /**
         * This will clamp the client side model of the data to match the
         * returned result set, removing every model entry that is not
         * part of the new result set.
         *
         */
        public void clampTransactionData(TransactionTraceData[] data) {
	    
            // An empty result set leaves the model unchanged instead of clearing it.
            if(data.length > 0){	            

	            // Copies the model list so removeAll works on the copy; matching uses
	            // TransactionTraceData.equals.
	            Vector<TransactionTraceData> modelDataToRemove = new Vector<TransactionTraceData>(fDataModel.getTransactionTraceData());
		    Vector<TransactionTraceData> resultSet = new Vector<TransactionTraceData>(Arrays.asList(data));
	
		    //this should contain all the entries that were in the model that
		    //were not in the query.  This means they do not match the new clamped view
		    //and can be removed from the model.
		    modelDataToRemove.removeAll(resultSet);
		    
		    //find index of current transaction and delete the difference
		    for(int i = 0; i < modelDataToRemove.size(); i++){
		        TransactionTraceData dataToRemove = modelDataToRemove.get(i);
	            // The index is looked up for each entry because every removal shifts later
	            // positions.
	            int indexOfDataToRemove =  fDataModel.getIndexOf(dataToRemove);  
	            fDataModel.removeTransactionDataAt(indexOfDataToRemove);
		    }
            }
        }

	/**
	 * Receives server pushes for the live subscription opened by registerRefresher.
	 */
	private class LiveEventNotification extends ATransactionTraceNotification {

		public void transactionsAdded(TransactionTraceData[] data) throws ConnectionException {
	        // Pushes may arrive off the Swing thread, so all model and status changes are posted
	        // to it.
	        SwingUtilities.invokeLater(new Runnable() {
	        	public void run() {
					//We only care about the last 20 minutes.
					HistoricalQueryRange last20Minutes = HistoricalQueryRange.getLast20Minutes();
					// The window start comes from ClockManager's current time, so entries older
					// than 20 minutes before now are dropped before the new batch is added.
					long startTime = last20Minutes.computeActualStartTime(ClockManager.currentTimeMillis());
					fDataModel.removeTransactionTraceDataBeforeTimestamp(startTime);
					//Now add the new data set.
					fDataModel.addTransactionTraceDataSet(data);
					String status;
					status = fUI.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTLoadingStatusBarText",
							Integer.toString(fDataModel.getTransactionTraceDataCount()));
					fStatusBar.setStatusText(status);
	        	}});
		}

	/**
	 * Closing of the subscription needs no action here.
	 */
	public void closing() throws ConnectionException {
	}

	public void noticeException(Exception e) throws ConnectionException {
            // Exceptions reported by the subscription are only logged at verbose level.
            getModuleFeedback().verbose(e);
	}

	/**
	 * Clamp notices from the server are ignored for live updates.
	 */
	public void clamped(int limit, ILocalizableMessage message) throws ConnectionException {
	}
	}
	
	private boolean isBrowserMetricPath(AgentMetricPrefix amp){
	    // An empty prefix is never treated as a browser path; otherwise the first segment is
	    // compared to Browser, ignoring case.
	    if(amp.getSegmentCount()>0 && amp.getSegment(0).equalsIgnoreCase("Browser"))
		return true;
		
	    return false;
	}

	private IModuleFeedbackChannel getModuleFeedback() {
	    return fUI.getGenericServices().IGenericServices_getModuleFeedback();
        }
}
