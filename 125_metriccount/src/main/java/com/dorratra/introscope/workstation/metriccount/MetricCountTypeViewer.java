/*
 * Counts the metrics that report data under a selected agent or metric-path node, grouped by the
 * path segment just below the selection, and shows the counts as a 3D pie chart and a sortable
 * table of counts and percentages. displayItem resets state and bumps fRequestID, then
 * fetchMetrics issues one or two asynchronous tree queries whose MetricPathsNotification callbacks
 * add counts into fResources; callbacks from older requests are dropped by comparing request ids.
 * Each rebuild runs a ConstructTopNResourcesWorker on a one-thread pool that reduces fResources to
 * fTopNResources and then posts chart and table rebuilds to the Swing event thread. The two maps
 * are the shared state, each guarded by synchronizing on itself, and initialize must run before
 * any worker because workers write to fStatusBar.
 */
package com.dorratra.introscope.workstation.metriccount;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metrictree.IMetricTreeManager;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricReportingStateEnumeration;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.ui.jcchart.KSharedJCChartStyleFactoryConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public class MetricCountTypeViewer extends ATypeViewer implements IHistoricalRangeStatusBar
{
	/**
	 * Background step of a rebuild: builds the top-N view from fResources, queues the chart and
	 * table refresh, and sets the status text telling whether the top-N cap was hit.
	 */
	private class ConstructTopNResourcesWorker extends SwingWorker<List<Integer>, Integer>
	{
		/**
		 * Runs on the single fThreadPool thread via execute(), not through SwingWorker.execute().
		 * Its results are applied from here, so the return value and done() are unused.
		 */
		protected List<Integer> doInBackground() throws Exception
		{
			// Holding the fResources lock keeps notification callbacks, which add counts under the
			// same lock, from changing the map while it is being reduced.
			synchronized ( fResources )
			{
				generateTopNResources();
			}
			// Both refreshes run later on the Swing thread and read fTopNResources under its own
			// lock, so they see the view that was just built.
			buildPieChartModelAsync();
			refreshTableAsync();
			
			final int topN = new Integer(Messages.getString("MetricCountTypeViewer.TopNResourceCount"));
			
			// When the cap is reached, generateTopNResources also adds the "all other" bucket, so
			// the size is topN + 1 and this test still matches; with topN 10, eleven entries
			// trigger the message.
			if ( fTopNResources.size() >= topN )
			{
				// The formatted message is wrapped as HTML at a width of 200 before it is shown in
				// the status bar.
				fStatusBar.setStatusText(StringUtils.htmlWordWrap(MessageFormat.format(Messages.getString("MetricCountTypeViewer.TopNLimitReachedMessage"), topN), 200));
			}
			else
			{
				fStatusBar.setStatusText("");
			}
			
			return null;
		}
		
		@Override
		protected void done()
		{
		}	
	}
	
	private static final long serialVersionUID = 1137630819571358907L;
	
	/**
	 * Count of metrics with data for each resource name found below the selection. As a TreeMap it
	 * iterates in key order, and the top-N reduction depends on that order to break ties.
	 */
	private final TreeMap<String, Integer> fResources = new TreeMap<String, Integer>();
	/**
	 * Reduced view read by the chart and the table: the largest entries of fResources plus, once
	 * the cap is hit, one "all other" entry holding the sum of the rest.
	 */
	private final TreeMap<String, Integer> fTopNResources = new TreeMap<String, Integer>();
	/**
	 * Running total of counted metrics, set back to zero on each new display.
	 */
	private volatile int fMetrics = 0;
	/**
	 * Prefix of the agent or path being counted. Its segment count sets the depth at which a
	 * metric's resource name is taken.
	 */
	private MetricPrefix fSelectedNode;
	private final DefaultTableModel fModelTable;
	private TableSorter_v2 fTabelSorter;
	/**
	 * Column headers, reused each time the table model's data is replaced so the three columns
	 * survive every rebuild.
	 */
	private Object[] fObjColumnNames = { 	Messages.getString("MetricCountTypeViewer.ResourceColumnLabel"), 
											Messages.getString("MetricCountTypeViewer.CountColumnLabel"),
											Messages.getString("MetricCountTypeViewer.PercentColumnLabel")};
	private final DefaultPieDataset fChartDataSet;
	private final JFreeChart fChart;
	private final ChartPanel fChartPanel;
	/**
	 * Incremented on each new display. Each notification stores the value current when it was
	 * created and ignores callbacks once the two differ, so results from an earlier selection
	 * cannot mix into the current counts.
	 */
	private volatile int fRequestID = 0;
	private HistoricalQueryRange fHistoricalQueryRange;
	private ThornhillAgent fThornhillAgent = null;
	private final JPanel fComponent;
	private final JLabel fMetricTotalLabel;
	private HistoricalRangeStatusPanel fStatusBar;
	private ThornhillMetricPath fThornhillMetricPath = null;
	// single worker thread with a small bounded queue; tasks beyond that are rejected with a warning
	private ThreadPoolExecutor  fThreadPool = new ThreadPoolExecutor(	
			1, 1, Long.MAX_VALUE, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(2), 
            new ThreadFactory()
            {
                public Thread newThread(Runnable r)
                {
                    return new Thread(r,"Metric Count Type Viewer Thread");
                }
            },
            new RejectedExecutionHandler()
            {
                // With one thread and a queue of two, a task submitted while one runs and two wait
                // is refused here and only logged. The work it would have done is dropped until
                // the next rebuild request.
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                {
                    // Refusals caused by a shut-down pool are not reported.
                    if (! executor.isShutdown()) {
                    	getModuleFeedback().warn(Messages.getString("MetricCountTypeViewer.LaggingRenderingWarning"));
                    }
                }
            } 
        );
	
	/**
	 * Maintain a list of TopNResources Workers
	 */
	private List<ConstructTopNResourcesWorker> fListOfWorkers = new ArrayList<ConstructTopNResourcesWorker>();
	
	/**
	 * Item shown most recently. displayItem compares against it to skip redisplays, and reset sets
	 * it to null so the next display always goes ahead.
	 */
	private IThornhillItem fLastItem;	
	
	/**
	 * Builds the layout: the metric total label at the top, a split pane in the center with the
	 * chart above the table, and room at the bottom for the status bar that initialize adds.
	 */
	public MetricCountTypeViewer()
	{
		super();
		
		fComponent = new JPanel();
		
		fComponent.setLayout(new BorderLayout());
		
		
		// create the metric total label
		fMetricTotalLabel = new JLabel(Messages.getString("MetricCountTypeViewer.MetricCountBranchLabel"));
		AccessibilityUtils.setWilyOnFocusBorder(fMetricTotalLabel);
		
		// In a vertical split the "left" component is placed on top and the "right" one below, so
		// the chart sits above the table.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		//create the table model and table
		fModelTable = new DefaultTableModel(fObjColumnNames, 1);
		// The table views the sorter rather than the model, so rows display in sorted order while
		// refreshTable writes to the model by its own row index.
		fTabelSorter = new UneditableTableSorter(fModelTable);
		JTable table = new TooltipSavyJTable(fTabelSorter);
		fTabelSorter.setTableHeader(table.getTableHeader());
		// Object-typed columns are compared by their natural ordering, so the Integer counts and
		// Float percentages sort by number.
		fTabelSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
		// Starts sorted by the Count column (index 1). refreshTable repeats this call after every
		// rebuild.
		fTabelSorter.sortByColumn(1, false);
		splitPane.setRightComponent(new JScrollPane(table));
		
		//create the chart components
		fChartDataSet = new DefaultPieDataset();
		// JFreeChart arguments: no title, this dataset, no legend, tooltips on, URLs off.
		fChart = ChartFactory.createPieChart3D(null, fChartDataSet, false, true, false);
		// ChartPanel flags: properties item off, save on, print on, zoom off, tooltips on.
		fChartPanel = new ChartPanel(fChart, false, true, true, false, true);
		fChart.setAntiAlias(true);
		
		// set the tooltip formatter on the plot
        PiePlot plot = (PiePlot)fChart.getPlot();
        // Tooltip shows key, value as a whole number and share as a percentage with two decimals,
        // for example "Login: (42, 35.00%)".
        PieToolTipGenerator generator = new StandardPieToolTipGenerator("{0}: ({1}, {2})",new DecimalFormat("0"),new DecimalFormat("0.00%"));
        plot.setToolTipGenerator(generator);		

        fChartPanel.getAccessibleContext().setAccessibleName(com.dorratra.ui.vpat.Messages.getString("MetricCountTypeViewer.PieChart"));
        AccessibilityUtils.setWilyOnFocusBorder(fChartPanel);
        // Keyboard route to the chart's context menu: Ctrl+F11 is turned into a right-button
        // release.
        fChartPanel.addKeyListener(new KeyAdapter()
        {
			public void keyReleased(KeyEvent e)
			{
				if (		e.getKeyCode() == KeyEvent.VK_F11 
						&&	e.isControlDown() )
				{
					// Simulate a right click so the user can navigate the pop-up menu 
					int x = fChartPanel.getX() + fChartPanel.getWidth() / 2;
					int y = fChartPanel.getY() + fChartPanel.getHeight() / 2;
					// The event is built with its popup-trigger flag set to true, so ChartPanel
					// treats it as a popup request at the computed point.
					MouseEvent me = new MouseEvent(fChartPanel,MouseEvent.MOUSE_RELEASED, e.getWhen(), MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true);
					fChartPanel.mouseReleased(me);
				}
			}
        	
        });
        
		splitPane.setLeftComponent(fChartPanel);
		// Gives the chart 300 pixels before the divider.
		splitPane.setDividerLocation(300);
		fComponent.add(splitPane, BorderLayout.CENTER);
		fComponent.add(fMetricTotalLabel, BorderLayout.NORTH);
		
		
	}
	
	/**
	 * Must be called before any rebuild runs, since ConstructTopNResourcesWorker and
	 * getStatusPanel use fStatusBar.
	 */
	public void initialize() {
		
			
	        
	        fStatusBar = new HistoricalRangeStatusPanel(getUserInterfaceServices().getGenericServices());
	        // Shows the footer text until a worker replaces it with the cap message or an empty
	        // string.
	        fStatusBar.setStatusText(Messages.getString("MetricCountTypeViewer.FooterStatusText")); //$NON-NLS-1$
	        
	        // Add the panel to the component
	        fComponent.add(fStatusBar, BorderLayout.SOUTH);
	}

	public String getName() {
		return Messages.getString("MetricCountTypeViewer.TypeViewerLabel");
	}

	/**
	 * Rejects items owned by an agent flagged as a business application metric agent, and any item
	 * whose type is neither metric path nor agent.
	 */
	public boolean isSupported(IThornhillItem item) {
		ItemType iType = item.getType();
		if (item instanceof IAgentItem && ((IAgentItem)item).getOwningThornhillAgent().isBusinessApplicationMetricAgent() ||
			(!iType.equals(MetricPathItemType.kMetricPathItemType) && !iType.equals(AgentItemType.kAgentItemType)))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	public IHistoricalRangeStatusPanel getStatusPanel() 
	{
		return fStatusBar;
	}

	public Component getComponent() {
		return fComponent;
	}
	
	
	/**
	 * Requeries when nothing was shown since the last reset, or when the item or the time range
	 * differs from the previous call; otherwise the current counts stay.
	 */
	public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange)
    {
		if ((fLastItem == null )|| !item.equals(fLastItem) || !historicalRange.equals(fHistoricalQueryRange)) {
			displayItemOld(item, historicalRange);
		} 
    }
	

	/**
	 * Starts a new count: reset cancels queued workers and clears all data, and the request id
	 * increment makes callbacks from earlier queries ignore themselves.
	 */
	public void displayItemOld(IThornhillItem item, HistoricalQueryRange historicalRange)
	{
		reset();
		
		fHistoricalQueryRange = historicalRange; 
		fRequestID++;
		fMetrics = 0;
		
		synchronized ( fResources )
		{
			fResources.clear();
		}
		
		fThornhillAgent = null;
		
		fSelectedNode = null;
		
		fThornhillMetricPath = null;
		
		//figure out whether the user has chosen an agent or a path node
		//and act accordingly
		if(item.getType().equals(AgentItemType.kAgentItemType))
		{		
			//chosen an agent
			fThornhillAgent = (ThornhillAgent) item;
			// For an agent, the selection is the agent's root prefix, which has zero path
			// segments, so counts are grouped by top-level segment.
			fSelectedNode = MetricPrefix.getMetricPrefix(fThornhillAgent.getAgentName(), AgentMetricPrefix.getRootAgentMetricPrefix());
		}
		else if(item.getType().equals(MetricPathItemType.kMetricPathItemType))
		{
			//chosen an Metric Path
			fThornhillMetricPath = (ThornhillMetricPath) item;
			//get the thornhillAgent
			fThornhillAgent = fThornhillMetricPath.getOwningThornhillAgent();
			fSelectedNode = fThornhillMetricPath.getMetricPrefix();
		}
		
		
		// Only agent and metric-path items get here with both values set; any other type leaves
		// the view empty.
		if((fThornhillAgent != null) && (fSelectedNode != null))
		{
			
			// if something is different, then clear out the table and pie chart
			if (!item.equals(fLastItem)) {
				// reset has just set fLastItem to null, so this branch runs after each reset and
				// records the item for the next displayItem check.
				fLastItem = item;
				fChartDataSet.clear();
				fChart.fireChartChanged();
				
				// A single blank row keeps the table from showing an empty grid while results
				// arrive.
				fModelTable.setDataVector(new Object[1][1],fObjColumnNames);
			
				fModelTable.fireTableStructureChanged();
				fComponent.repaint();
			}
			
			// retrieve the metrics from the Introscope server
			try {
				// The queries are submitted asynchronously; these handlers cover errors raised
				// while building the query specifiers.
				fetchMetrics(fSelectedNode);
			} catch (ConnectionException e) {
				getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.ServerErrorPrefix"));
				getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.ServerErrorPrefix") + e, e);				
			} catch (ServiceException e) {
				getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.ServerErrorPrefix"));
				getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.ServerErrorPrefix") + e, e);				
			} catch (InvalidRegexException e) {
				getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.RegExError"));
				getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.RegExError") + e, e);
			}
			
			// build the pie chart and the table on the Swing thread
			buildPieChartModelAsync();
			
			refreshTableAsync();
			
		}
	}	
	

	public void teardown() {
		getTypeViewerHelper().teardown();
		reset();

	}
	
	/**
	 * Cancels workers that have not finished, then purge removes cancelled tasks still waiting in
	 * the pool's queue so they never start.
	 */
	public void reset() {
		getTypeViewerHelper().reset();

			
		for (ConstructTopNResourcesWorker worker : fListOfWorkers) {
			if ( ! worker.isDone() )
			{
				worker.cancel(true);
			}
		}
		
		fListOfWorkers.clear();
		
		fThreadPool.purge();
		
		fResources.clear();
		fTopNResources.clear();
		fLastItem = null;
		fChartDataSet.clear();
		fChart.fireChartChanged();

	    // Note: a row count of 1 instead of 0 is passed for the data array

        fModelTable.setDataVector(new Object[1][1],fObjColumnNames);
        fModelTable.fireTableStructureChanged();
		fComponent.repaint();
	
	}

	/**
	 * @param metricPrefix
	 * @throws ConnectionException 
	 * @throws InvalidRegexException 
	 */
	public void fetchMetrics(MetricPrefix metricPrefix) throws ConnectionException, ServiceException, InvalidRegexException
	{
		AgentMetricPrefixSpecifier metricPrefixSpec = null;
		AgentMetricPrefixSpecifier pathPrefixSpec = null;
		
		// Agent root: ".*" matches every path of the agent, so one query covers everything.
		if(metricPrefix.getAgentMetricPrefix().getSegmentCount() == 0)
		{
			pathPrefixSpec = new AgentMetricPrefixSpecifier(".*");
		}
		else
		{
			// Add the metric prefix to the agent prefix
			String regex = RegularExpressionBuilder.convertClearTextToRegExp(metricPrefix.getAgentMetricPrefix().getPathURL());
			
			// Store off the metric prefix for matching metrics items, if necessary.
			metricPrefixSpec = new AgentMetricPrefixSpecifier(regex);
			
			// Appending an escaped "|" and ".*" makes the pattern match only descendants of the
			// selected path, such as "Servlets|Login" under "Servlets", not the path itself.
			regex += "\\|.*";
			pathPrefixSpec = new AgentMetricPrefixSpecifier(regex);
		}
		
		// Domain and agent name must match exactly; the third part picks paths by the regex chosen
		// above.
		MetricPrefixSpecifier specifier = new MetricPrefixSpecifier( new MatchExactDomainSpecifier( metricPrefix.getAgentName().getDomain()), 
				new MatchExactAgentNameSpecifier(metricPrefix.getAgentName()), pathPrefixSpec);
		// Asks for metric items only, not path nodes, since only metrics are counted.
		specifier.setMatchMetrics(true);
		specifier.setMatchPaths(false);
		
		// get a metric tree notification
		IMetricTreeNotification initialPathsNotification = new MetricPathsNotification (metricPrefix, fRequestID, fHistoricalQueryRange);
		executeStructureQuery(specifier, initialPathsNotification);
		
		// also match the metrics directly at the selected path
		if(metricPrefix.getAgentMetricPrefix().getSegmentCount() != 0)
		{
			specifier = new MetricPrefixSpecifier( new MatchExactDomainSpecifier( metricPrefix.getAgentName().getDomain()), 
					new MatchExactAgentNameSpecifier(metricPrefix.getAgentName()), metricPrefixSpec);
			specifier.setMatchMetrics(true);
			specifier.setMatchPaths(false);
			
			// get a metric tree notification
			initialPathsNotification = new MetricPathsNotification (metricPrefix, fRequestID, fHistoricalQueryRange);
			executeStructureQuery(specifier, initialPathsNotification);
		}
	}

	/**
	 * @param prefix
	 * @param i
	 */
	public void incrResource(String prefix, int i)
	{
		Integer iExisting = fResources.get(prefix);
		
		if ( iExisting != null )
		{
			iExisting = new Integer(iExisting.intValue() + i);
		}
		else
		{
			iExisting = new Integer(i);
		}
		
		synchronized ( fResources )
		{
			fResources.put(prefix, iExisting);	
		}
	}
	
	/**
	 * @param i
	 */
	public void incrMetricCount(int i)
	{
		fMetrics += i;
	}
	
	
	/** 
	 * Executes a query to get the path structure based on the specified parameters.
	 * @param specifier the items that should be returned
	 * @param pathsNotification notifications go here
	 * @throws ConnectionException
	 */
	private void executeStructureQuery(final IMetricTreeItemSpecifier specifier, final IMetricTreeNotification pathsNotification) throws ConnectionException, ServiceException
	{
		final IMetricTreeManager mtm = MessageServiceFactory2.getService(getUserInterfaceServices().getMainPO(), IMetricTreeManager.class);
		
		Runnable queryRunnable = new Runnable() 
		{
			public void run()
			{
				try
				{
					SessionToken sessionToken = getUserInterfaceServices().getAllManagersHandle().getNexusManager().getSessionToken();
					
					// A live range queries from -1 to Long.MAX_VALUE, so metrics are matched
					// without a time limit; a historical range uses its start and end times.
					if (fHistoricalQueryRange.isLive())
					{						
						// create a metric path notification
						MetricPathNotification metricPathsNotification = createAndTrackMetricPathNotification(pathsNotification);
						
						// execute the query
						mtm.executeAsyncTreeQuery(sessionToken, specifier, -1, Long.MAX_VALUE, metricPathsNotification);
						// The notification is registered with the helper as a closeable after the
						// query is issued.
						getTypeViewerHelper().addCloseable(metricPathsNotification);
					}
					else
					{												
						// create a metric path notification
						MetricPathNotification metricPathsNotification = createAndTrackMetricPathNotification(pathsNotification);
						// execute the query
						mtm.executeAsyncTreeQuery(sessionToken, specifier, fHistoricalQueryRange.getStartTime(), fHistoricalQueryRange.getEndTime(), metricPathsNotification);
						getTypeViewerHelper().addCloseable(metricPathsNotification);
					}					
				}
				catch(IsengardException e)
				{
					getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.ServerCommunicationError"));
					getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.ServerCommunicationError") + e, e);				
				} 
				catch (IllegalSessionException e) 
				{
					getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.SessionError"));
					getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.SessionError") + e, e);				
				} 
				catch (MetricQueryException e) 
				{
					getModuleFeedback().error(Messages.getString("MetricCountTypeViewer.MetricQueryError"));
					getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.MetricQueryError") + e, e);				
				}
			}
		};
		
		executeRunnableAsync(queryRunnable);
	}

	/**
	 * Submits the runnable to the type viewer helper; if the submit is interrupted the exception
	 * is swallowed and nothing is reported.
	 */
	private void executeRunnableAsync(Runnable runnable)
	{
		try
		{
			getTypeViewerHelper().executeAsync(runnable);
		}
		catch (InterruptedException e)
		{	
		}
	}
	
	/**
	 * Helper method to create a MetricPathNotification with the correct parameters
	 * and register it with the type viewer helper.
	 * 
	 * @param metricPathsNotification
	 * @return MetricPathNotification
	 */	
	public MetricPathNotification createAndTrackMetricPathNotification(IMetricTreeNotification metricPathsNotification)
	{
		MetricPathNotification metricPathNotification = new MetricPathNotification(getUserInterfaceServices().getMainPO(), metricPathsNotification);
		getTypeViewerHelper().addQueryNotification(metricPathNotification);
		
		return metricPathNotification;
	}
	
	/*
	 * IMetricTreeNotification implementation. 
	 */
	private class MetricPathsNotification implements IMetricTreeNotification 
	{
		MetricPrefix pathRequest;
		final int myRequestID;
		HistoricalQueryRange historicalQueryRange;
		/**
		 * Set when a batch for the current request arrives; initialMatchesFinished rebuilds only
		 * if it is true.
		 */
		private boolean hasChanged = false;
		/**
		 * Becomes true at the end of the initial matches. After that, live batches trigger a
		 * rebuild each time they arrive.
		 */
		private boolean initialMatchesFinished;
		

		public MetricPathsNotification(MetricPrefix pathRequest, int myRequestID, HistoricalQueryRange historicalQueryRange)
		{
			this.myRequestID = myRequestID;
			this.pathRequest = pathRequest;
			this.historicalQueryRange = historicalQueryRange;
		}
		
		public void itemsAdded(IAgentMetricTreeItem[] paths) throws ConnectionException
		{
				
			if(myRequestID != fRequestID)
				return;
						
			hasChanged = true;

			synchronized ( fResources )
			{
				// Seeds a zero entry named for the selection, using its last path segment or the
				// agent name at the root, so the node itself appears in the table even if no
				// metric sits directly on it.
				if(fSelectedNode.getAgentMetricPrefix().getSegmentCount() > 0)
				{
					Integer iExisting = fResources.get(fSelectedNode.getAgentMetricPrefix().getLastSegment());
					if (iExisting == null)
					{
						fResources.put(fSelectedNode.getAgentMetricPrefix().getLastSegment(), new Integer(0));
					}
				}
				else
				{
					Integer iExisting = fResources.get(fSelectedNode.getAgentName().getAgentName());
					if (iExisting == null)
					{
							fResources.put(fSelectedNode.getAgentName().getAgentName(), new Integer(0));
					}
				}
				
				// Depth equals the selection's segment count, so a metric's segment at this index
				// is the child it belongs to. Example: selection "Servlets" (depth 1) and resource
				// "Servlets|Login" count under "Login"; resource "Servlets" counts under
				// "Servlets".
				int iResourceSegmentDepth = fSelectedNode.getAgentMetricPrefix().getSegmentCount();

				// Loop through all paths in the array
				for(IAgentMetricTreeItem item: paths)
				{
		    		if(item.isMetric())
					{
		    			MetricIntrinsics metric = (MetricIntrinsics) item;

		    			// Only metrics in the has-data state are counted; all others are skipped.
		    			if(metric.getReportingState().equals(ESEMetricReportingStateEnumeration.kHasDataState))
		    			{        
		    				if(metric.getResource().getSegmentCount() > iResourceSegmentDepth)
		    				{
		    					String resource = metric.getResource().getSegment(iResourceSegmentDepth);
		    					incrResource(resource, 1);
		    				}
		    				else if(metric.getResource().getSegmentCount() == iResourceSegmentDepth && iResourceSegmentDepth!= 0)
		    				{
		    					// A metric directly at the selected path counts towards the selected node itself.
		    					// Eg. If we choose AgentDomain:AgentName|Level1|Level2 then Level2 gets incremented.
		    					incrResource(fSelectedNode.getAgentMetricPrefix().getLastSegment(), 1);
		    				}
		    				else
		    				{
		    					// Reached at the agent root (depth 0) for a metric whose resource
		    					// has no segments; it counts under the agent name.
		    					incrResource(fSelectedNode.getAgentName().getAgentName(), 1);	
		    				}
		    				
		    				incrMetricCount(1);
		    			}		
					}
		    	}
			}
			
			
			// for a historical query range, rebuild the model after every batch of matches;
			// for a live query, rebuild only once the initial matches have finished
			if (historicalQueryRange != null && !historicalQueryRange.isLive())
			{
				processTopNResourcesAndBuildAsync();
			}
			else
			{
				if ( initialMatchesFinished )
				{
					processTopNResourcesAndBuildAsync();
				}					
			}
		}

		public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException
		{
			// empty	
		}

		/**
		 * Ignored for stale requests. It triggers a rebuild only if batches arrived, and it clears
		 * hasChanged afterwards.
		 */
		public void initialMatchesFinished() throws ConnectionException
		{
			if(myRequestID != fRequestID)
				return;
			
			// retrigger
			if(hasChanged)
			{
				initialMatchesFinished = true;
				processTopNResourcesAndBuildAsync();
				hasChanged = false;
			}
		}

		/**
		 * Asks for a redisplay of the current item. displayItem requeries only if the item or
		 * range differs from the last one shown, or after a reset.
		 */
		public void itemsChanged(IAgentMetricTreeItem[] items)throws ConnectionException
		{
			if(fThornhillMetricPath != null)
			{
				displayItem(fThornhillMetricPath, fHistoricalQueryRange);
			}
			else if (fThornhillAgent !=null) {
				displayItem(fThornhillAgent, fHistoricalQueryRange);
			}
		}
		/**
		 * Server exceptions in a callback are logged at debug level only.
		 */
		public void noticeException(Exception e) throws ConnectionException
		{
			getModuleFeedback().debug(Messages.getString("MetricCountTypeViewer.ServerError") + e, e);				
		}
	}
	
		
	// keeps the resources with the largest counts and sums the rest into an "all other" bucket
	private void generateTopNResources() {
		// Scans in key order. The first maxSize entries fill the map while the smallest is
		// tracked; after that, any entry at least as large as that minimum evicts it into the
		// other bucket, and smaller ones go straight to the bucket.
		String minKey = fResources.firstKey();
		Integer minValue = fResources.get(fResources.firstKey());
		
		String otherBucketKey = Messages.getString("MetricCountTypeViewer.AllOtherMetricLabel");
		Integer otherBucketValue = 0;
		
		final int maxSize = new Integer(Messages.getString("MetricCountTypeViewer.TopNResourceCount"));
		
		synchronized (fTopNResources)
		{
			fTopNResources.clear();
			
			for (String strKey : fResources.keySet())
			{
				Integer strValue = fResources.get(strKey);
	
					
				if ( fTopNResources.size() < maxSize )
				{
					if ( strValue < minValue )
					{
						minKey = strKey;
						minValue = strValue;
					}
					
					fTopNResources.put(strKey, strValue);
				}
				else if ( strValue >= minValue )
				{
					// Example with maxSize 2 and {a=5, b=1, c=3, d=1}: a and b fill the map with b
					// as minimum; c evicts b (other=1) and c becomes the new minimum; d is below 3
					// (other=2). Result: {a=5, c=3, all other=2}.
					otherBucketValue += fTopNResources.get(minKey);
					fTopNResources.remove(minKey);
					
					fTopNResources.put(strKey, strValue);
					
					// recalculate the min value and min key
					minKey = fTopNResources.firstKey();
					// The minimum is rescanned in full after each eviction; on equal values the
					// first key in sort order is kept.
					minValue = fTopNResources.get(fTopNResources.firstKey());
					
					for (String newMinKey : fTopNResources.keySet()) 
					{
						if ( fTopNResources.get(newMinKey) < minValue )
						{
							minKey = newMinKey;
							minValue = fTopNResources.get(newMinKey);
						}	
					}
				}
				else
				{
					otherBucketValue += strValue;
				}
			}
		
			// The bucket is added only when the cap was reached, so every count in fResources ends
			// up either as its own entry or in the bucket.
			if ( fTopNResources.size() >= maxSize )
			{
				fTopNResources.put(otherBucketKey, otherBucketValue);				
			}
			
		}
	}
	
	/**
	 * Records the worker so reset can cancel it, then queues it on the single-thread pool, which
	 * runs rebuilds one at a time.
	 */
	private void processTopNResourcesAndBuildAsync()
	{
		ConstructTopNResourcesWorker task  =  new  ConstructTopNResourcesWorker();
		fListOfWorkers.add ( task );
		fThreadPool.execute( task );
	}
	
	private void buildPieChartModelAsync()
	{	
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				buildPieChartModel();
			}
		});
	}
	
	/**
	 * Rebuilds the pie from the top-N view. Entries with zero counts get no slice, while the table
	 * still lists them.
	 */
	private void buildPieChartModel() {
		
		synchronized (fTopNResources)
		{
			fChartDataSet.clear();
			
			for (Map.Entry<String, Integer> entry : fTopNResources.entrySet()) 
			{		
				if (entry.getValue() > 0) {
					fChartDataSet.setValue(truncate(entry.getKey()), entry.getValue());
				
	                // Slice color comes from the palette by slice position modulo its length, so
	                // colors repeat once the palette runs out.
	                int index = (fChartDataSet.getKeys().size()-1) % KSharedJCChartStyleFactoryConstants.kLegalColors.length;
	                PiePlot plot = (PiePlot)fChart.getPlot();
	                plot.setSectionPaint(entry.getKey(), KSharedJCChartStyleFactoryConstants.kLegalColors[index]);
				}
				getLargestValue();
			}
		}
	}
	
    /**
     * Returns the index of the first slice with the highest value, or -1 if there are no slices or
     * none is above zero.
     */
    private int getLargestValue()
    {
        List keys = fChartDataSet.getKeys();
        double dLargest = 0.0;
        int iSectionLargest = -1;
        for(int section = 0; section < keys.size(); section++)
        {
            Number n = fChartDataSet.getValue(section);
            if(n != null)
            {
                double value = n.doubleValue();
                if(value > dLargest)
                {
                    dLargest = value;
                    iSectionLargest = section;
                }
            }
        }

        return iSectionLargest;
    }
	
	private void refreshTableAsync()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refreshTable();
			}
		});
	}
	
	/**
	 * Rewrites the model from the top-N view: names and counts first, then percentages of the
	 * summed counts, which include the other bucket and so equal the total of fResources.
	 */
	private void refreshTable() {
		
		int i = 0;
		int total = 0;
		
		synchronized(fTopNResources)
		{
			// reset the table with an empty data array before filling it
			fModelTable.setDataVector(new Object[0][0], fObjColumnNames);
			// One row per top-N entry, matching the index i used below.
			fModelTable.setRowCount(fTopNResources.size());


			for (String strKey : fTopNResources.keySet()) 
			{
				fModelTable.setValueAt(strKey, i, 0);
			
				Object value = fTopNResources.get(strKey);
				// A missing value is shown as a count of 0.
				String resourceCount = value == null? "0":value.toString();
				
				int rsrccnt = 0;
				try {
					rsrccnt = Integer.parseInt(resourceCount);
					total += rsrccnt;
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();		
				}
				fModelTable.setValueAt(rsrccnt, i, 1);
				i++;
			}	   
	
			// update the metric total label
			fMetricTotalLabel.setText(Messages.getString("MetricCountTypeViewer.MetricCountBranchLabel") + total);
		
			// set third column to percentage of total
			for (int j=0; j<i; j++) {
				Object objResourceCount = fModelTable.getValueAt(j, 1);
				// Column 1 holds the Integer values written in the first loop, so this cast
				// matches what was stored.
				int rsrccnt2 = (Integer)objResourceCount;
				double percent = 0;
				if (total != 0)
					percent = (((double) rsrccnt2 / (double) total) * 100);
				// Rounds to at most two decimals. Using Locale.ROOT keeps a dot separator, so
				// Float.valueOf can parse the result back: 1 of 3 gives 33.333..., formatted
				// "33.33", stored as 33.33f. A total of 0 leaves every percentage at 0.
				DecimalFormat fmt = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT)); //$NON-NLS-1$
				float percentage = Float.valueOf(fmt.format(percent)).floatValue();
				fModelTable.setValueAt(percentage, j, 2);
			}
			
			// sort the table by Count (column 1)
			fTabelSorter.sortByColumn(1, false);
	
		
			fModelTable.fireTableDataChanged();
		}
	}
	
	/**
	 * Shortens a slice label to the width read from the message bundle, measured with the panel's
	 * font, and appends the localized truncation marker.
	 */
	private String truncate(String text) {
		int truncationValue = new Integer(Messages.getString("MetricCountTypeViewer.TruncationValue"));		
        String truncated = 
            WilyUIUtilities.truncateString(
                text,
                fComponent.getFontMetrics(fComponent.getFont()),
    			truncationValue,
                getTypeViewerHelper().getStringLocalizer().IStringLocalizer_getLocalizedString("TruncationMarker"));
        return truncated;
	}

	/**
	 * Sorter whose cells are all read-only, so the table cannot be edited.
	 */
	private class UneditableTableSorter extends TableSorter_v2
	{
		private static final long serialVersionUID = 7490746748056767172L;

		public UneditableTableSorter(TableModel model)
		{
			super(model);
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}
	} 
	
}
