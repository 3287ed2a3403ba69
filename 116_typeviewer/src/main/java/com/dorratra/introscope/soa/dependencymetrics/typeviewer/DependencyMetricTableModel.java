/*
 * Keeps a one-column Swing table of dependency counts for one type viewer and refreshes it from
 * the remote dependency map. Once startModelFetchSession has registered a heartbeat behavior,
 * fetchDependencyMetricAsync runs every 15 seconds. The fetch walks the dependency graph only when
 * it has changed since the stored timestamp. It keeps either the incoming counts (critical viewer)
 * or the outgoing counts (dependent viewer). Then updateModel queues handleDataSync on the Swing
 * event thread. There filterData rebuilds the rows from the stored array for the selected item,
 * and a table-changed event is fired. applyThornhillItem sets that item and triggers the same
 * resync, and updateModel does nothing until an item has been applied.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.soa.dependencymap.DependencyCount;
import com.dorratra.introscope.soa.dependencymap.DependencyCountVisitor;
import com.dorratra.introscope.soa.dependencymap.DirectedGraph;
import com.dorratra.introscope.soa.dependencymap.IDependencyMap;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.soa.deviation.IDeviationMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DependencyMetricTableModel extends AbstractTableModel implements
		IDependencyMetricConstants, IDependencyModelNotification
{

	private static final long serialVersionUID = 7654779801799501126L;
	/**
	 * Rows currently shown; only filterData and clear change it, and getRowCount and getValueAt
	 * read it directly.
	 */
	private List<DependencyCount> fData;
	private static final int kFirstColumn = 0;
	private TypeViewerHelper fHelper;
	private DependencyMetricTVHelper fDependencyMetricTVHelper;
	private IModuleFeedbackChannel fLogger;
	/**
	 * Last fetched count arrays; a fetch fills only the one matching fTypeViewerType, so the other
	 * stays null.
	 */
	private DependencyCount[] fDependentIndirect;
	private DependencyCount[] fCriticalIndirect;
	/**
	 * Chooses the column header, which count array is fetched and which configured row limit
	 * applies; only kTVType_Dependency_Indirect (2) and kTVType_Critical_Indirect (4) are acted on
	 * here.
	 */
	private final int fTypeViewerType;
	private final DependencyMetricTVProperties fProps;
	private IThornhillItem fCurrentThornhillItem;
	/**
	 * Timestamp of the last graph loaded, passed to hasDependencyMapChanged; it stays 0 until a
	 * graph has been loaded.
	 */
	private long fGraphTimestamp = 0;
	/**
	 * Heartbeat handle, non-null only while a fetch session is active; start and stop read and
	 * write it inside synchronized (this).
	 */
	private IRegisteredBehavior fPeriodicModelFetchTask;
	private static final long kTimerPollPeriodMillis = 15000;


	public DependencyMetricTableModel(
			DependencyMetricTVHelper fDependencyMetricTVHelper,
			int dependencyTypeviewerType)
	{
		fData = new ArrayList<DependencyCount>();
		this.fDependencyMetricTVHelper = fDependencyMetricTVHelper;
		fHelper = this.fDependencyMetricTVHelper.getTypeViewerHelper();
		fLogger = fHelper.getFeedback();
		fTypeViewerType = dependencyTypeviewerType;
		fProps = this.fDependencyMetricTVHelper.getDependencyMetricTVProperties();
	}

	public int getColumnCount()
	{
		return 1;
	}

	public int getRowCount()
	{
		return fData.size();
	}

	@Override
	public String getColumnName(int col)
	{
		// Column 0 gets a header that embeds the configured row limit for this viewer type; for
		// any other viewer type, case 0 falls through to the default label.
		switch (col)
		{
			case kFirstColumn:
				if (fTypeViewerType ==  kTVType_Dependency_Indirect)
					return Messages.getString("DependencyMetricTableModel.DependencyIndirectColName", fProps.getDependentIndirectCount()); 
				else if (fTypeViewerType == kTVType_Critical_Indirect)
					return Messages.getString("DependencyMetricTableModel.CriticalIndirectColName", fProps.getCriticalIndirectCount());

			default:
				return Messages.getString("DependencyMetricTableModel.Unknown");
		}
	}

	public Object getValueAt(int row, int col)
	{
		DependencyCount data = getDataForRow(row);
		String threshold = data.getLabel();
		int count = data.getCount();

		switch (col)
		{
			case kFirstColumn:
				// A row with label "X" and count 7 renders as "X = 7"; String.valueOf turns a null
				// label into "null".
				return new StringBuilder(String.valueOf(threshold)).append(" = ").append(count).toString();
			default:
				// Any column other than 0 raises an assertion failure, then falls back to the
				// unknown label.
				Assertion.wilyFail(Messages.getString("DependencyMetricTableModel.BadColIndexError_Log", col));
				return Messages.getString("DependencyMetricTableModel.Unknown");
		}
	}

	public DependencyCount getDataForRow(int rowIndex)
	{
		return fData.get(rowIndex);
	}

	/**
	 * Reads the critical array from the deviation metric; on ConnectionException the previous
	 * array is kept and filtered again.
	 */
	private void initilizeOrUpdateDataForCriticalIndirect(
			IDeviationMetric aMetric)
	{
		try
		{
			fCriticalIndirect = aMetric.getCriticalIndirect();
		} catch (ConnectionException e)
		{
			e.printStackTrace();
		}
		if (fCriticalIndirect != null)
		{
			filterData(fCriticalIndirect, fProps.getCriticalIndirectCount());
		}
	}

	private void initilizeOrUpdateDataForDependentIndirect(
			IDeviationMetric aMetric)
	{
		try
		{
			fDependentIndirect = aMetric.getDependentIndirect();
		} catch (ConnectionException e)
		{
			e.printStackTrace();
		}
		if (fDependentIndirect != null)
		{
			filterData(fDependentIndirect, fProps.getDependentIndirectCount());
		}
	}

	/**
	 * Re-filters the stored array for this viewer type; while that array is still null (no fetch
	 * yet), fData is left as it is.
	 */
	private void initializeOrUpdateTableModel()
	{
		if (fTypeViewerType == kTVType_Critical_Indirect)
		{
			if (fCriticalIndirect != null)
			{
				filterData(fCriticalIndirect, fProps.getCriticalIndirectCount());
			}
		}

		if (fTypeViewerType == kTVType_Dependency_Indirect)
		{
			if (fDependentIndirect != null)
			{
				filterData(fDependentIndirect, fProps.getDependentIndirectCount());
			}
		}
	}

	public void clear()
	{
		fData.clear();
		this.fireTableDataChanged();
	}

	// model updation from remote call.
	public void updateModel()
	{
		if(fCurrentThornhillItem != null)
		{
			// The call usually comes from the fetch thread, so the table change is posted to the
			// Swing event thread.
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					handleDataSync();
				}
			});
			fLogger
					.debug(Messages.getString("DependencyMetricTableModel.DependencyTableModelStausMsg_Log"));
		}
	}

	private void handleDataSync()
	{
		initializeOrUpdateTableModel();
		this.fireTableDataChanged();
		fLogger
				.debug(Messages.getString("DependencyMetricTableModel.DependencyTableModelUpdateMsg_Log", new Date()));
	}

	// model updation on selected agent change.
	public void applyThornhillItem(IThornhillItem aCurrentThornhillItem)
	{
		this.fCurrentThornhillItem = aCurrentThornhillItem;
		// Runs even when the new item is null; the resync re-filters whatever array is already
		// stored against the new selection.
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				handleDataSync();
			}
		});
	}
	
	/**
	 * Keeps at most maxItems entries, in input order. For a metric path (1024) or agent (512)
	 * item, an entry is kept only when its label parses as a metric prefix whose agent process URL
	 * without domain matches the item's, ignoring case. For other items it keeps the first
	 * maxItems entries. Example: maxItems 2 with matches at positions 0, 3 and 5 keeps 0 (limit 2
	 * to 1) and 3 (1 to 0), then breaks at 5 because 0 > 0 fails.
	 */
	private void filterData(DependencyCount[] dependencyCountArray, int maxItems) {
		
		DependencyCount[] dataArray = dependencyCountArray;
		// Old rows are dropped first, so a selection with no matches leaves the table empty.
		fData.clear();
		ThornhillMetricPath aThornhillMetricPath = null;
		ThornhillAgent aThornhillAgent = null;
		MetricPrefix metricPrefix = null;
		// 1024: metric path item, 512: agent item
		if(fCurrentThornhillItem.getItemType() == 1024)	{
			for(DependencyCount aCount : dataArray) {
				aThornhillMetricPath = (ThornhillMetricPath) fCurrentThornhillItem;
				try {
				    metricPrefix = MetricPrefix.getMetricPrefix(aCount.getLabel());
				    if(aThornhillMetricPath.getAgentName().getProcessURLWithoutDomain().equalsIgnoreCase(metricPrefix.getAgentName().getProcessURLWithoutDomain())) {
						if (maxItems-- > 0) 				
						{
							fData.add(aCount);
						}
						else 
						{
							break;
						}
				    }
				} catch (BadlyFormedNameException e) {
					// A label that does not parse is skipped, and the loop carries on with the
					// next entry.
					e.printStackTrace();
				}
			}
		}
		else if(fCurrentThornhillItem.getItemType() == 512) {
			for(DependencyCount aCount : dataArray) {
				aThornhillAgent = (ThornhillAgent) fCurrentThornhillItem;
				try {
				    metricPrefix = MetricPrefix.getMetricPrefix(aCount.getLabel());
				    if(aThornhillAgent.getAgentName().getProcessURLWithoutDomain().equalsIgnoreCase(metricPrefix.getAgentName().getProcessURLWithoutDomain())) {
						if (maxItems-- > 0) 				
						{
							fData.add(aCount);
						}
						else 
						{
							break;
						}
				    }
				} catch (BadlyFormedNameException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			for(DependencyCount aCount : dataArray) {
				if (maxItems-- > 0)
				{
					fData.add(aCount);
				}
				else
					break;
			}
		}
	}

	public void startModelFetchSession()
	{
		// The null check under the lock makes repeated starts register one heartbeat behavior
		// only.
		synchronized (this)
		{
			if (fPeriodicModelFetchTask == null)
			{
				fPeriodicModelFetchTask = fHelper.getGenericServices()
						.IGenericServices_getHeartbeat().addBehavior(
								new PeriodicMapModelFetch(), 
								"Dependency Model Fetch", true,
								kTimerPollPeriodMillis, false);
				fLogger
						.debug(Messages.getString("DependencyMetricTableModel.FetchTimerTaskAddMsg_Log"));
			}
		}

	}

	public void stopModelFetchSession()
	{
		synchronized (this)
		{
			if (fPeriodicModelFetchTask != null)
			{
				fHelper.getGenericServices().IGenericServices_getHeartbeat()
						.removeBehavior(fPeriodicModelFetchTask);
				// Clearing the handle lets a later startModelFetchSession register a fresh
				// behavior.
				fPeriodicModelFetchTask = null;
				fLogger
						.debug(Messages.getString("DependencyMetricTableModel.FetchTimerTaskRemoveMsg_Log"));
			}
		}
	}

	/**
	 * Heartbeat callback; ignores the timestamp it is given and hands the fetch to
	 * fetchDependencyMetricAsync.
	 */
	private class PeriodicMapModelFetch implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(long aTimestampMillis)
		{
			fetchDependencyMetricAsync();
		}
	}

	public void fetchDependencyMetric()
	{
		// The visitor is built with the configured maximum operation count before the graph is
		// walked.
		DependencyCountVisitor aCountVisitor = new DependencyCountVisitor(fProps.getMaxOperationCount());
		try
		{
			IDependencyMap aDependentMap = MessageServiceFactory.getService(
					fHelper.getMainPostOffice(), IDependencyMap.class);
			if (aDependentMap.hasDependencyMapChanged(fGraphTimestamp))
			{

				fLogger
						.info(Messages.getString("DependencyMetricTableModel.DependencyMetricsFetchStatus_Log"));

				DirectedGraph aGraph = aDependentMap.getDependencyMap();
				// A null graph returns without updating fGraphTimestamp, so the next poll checks
				// for a change again.
				if (aGraph == null)
				{
					return;
				}
				// The timestamp is stored before the search, so the next poll compares against
				// this graph.
				fGraphTimestamp = aGraph.getTimestamp();
				aGraph.depthFirstSearch(aCountVisitor);

				if (fTypeViewerType == kTVType_Critical_Indirect)
				{
					fCriticalIndirect = aCountVisitor.getIncomingCount();
				}
				if (fTypeViewerType == kTVType_Dependency_Indirect)
				{
					fDependentIndirect = aCountVisitor.getOutgoingCount();
				}

				// Queues the table refresh on the event thread; connection or service failures
				// below only log, and the previous arrays are kept.
				updateModel();
			}
		} catch (ConnectionException e)
		{
			fLogger
					.error(
							Messages.getString("DependencyMetricTableModel.CriticalServicesFailureMsg_Log"),
							e);
		} catch (ServiceException e)
		{
			fLogger
					.error(
							Messages.getString("DependencyMetricTableModel.CriticalServicesFailureMsg_Log"),
							e);
		}
	}

	public void fetchDependencyMetricAsync()
	{
		try
		{
			fHelper.executeAsync(new Runnable()
			{
				public void run()
				{
					fetchDependencyMetric();
				}
			});

		} catch (InterruptedException e1)
		{
			fLogger.error(e1);
			// The interruption is always logged; the stack trace is printed only when debug
			// logging is on.
			if (fLogger.isDebugEnabled())
			{
				e1.printStackTrace();
			}
		}
	}

}
